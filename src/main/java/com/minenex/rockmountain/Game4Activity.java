/*
 * Runs the multiplayer lobby: it shows up to six players from the shared TokClient, lets the host
 * start once all are ready, then opens the chosen game. The start button either signals game
 * creation at once or loads category data and opens GameCatActivity. A "creategame" message, or a
 * pending mIsCreateGame flag, runs createGame1, which loads module data when a module is selected
 * and then lets createGame2 open the game activity picked by m_game_id. State is shared through
 * the RMApi.GetApi() and TokClient.getInstance() singletons. onResume installs the signalling
 * listener and sends "ready2play"; onPause clears the listener and the video containers.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameType;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

public class Game4Activity extends AppCompatActivity {
    /**
     * Progress dialog for whichever network load is in flight; both the finish and the fail
     * callbacks dismiss it.
     */
    private ProgressDialog m_dialog;
    /**
     * Position in RMApi's m_gameTypes list. It starts from the "game_id" extra and is overwritten
     * by createGame1 with the session's game_index.
     */
    private int m_game_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while players wait in the lobby.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game4);
        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        // With no extra this is 0, which createGame2 maps to GameDrawActivity.
        m_game_id = intent.getIntExtra("game_id", 0);

        TextView textView = findViewById(R.id.text_room);
        // Shows the label text followed by the session code, so m_gameSession must already be set
        // when this screen opens.
        textView.setText("ห้อง " + RMApi.GetApi().m_gameSession.code);

        ImageButton imageButtonBack = findViewById(R.id.btn_back);
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the host and guest paths below both apply.
                onBackPressed();
            }
        });

        Button btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Games 1 and 8 start directly without choosing a category
                if (m_game_id == 1 || m_game_id == 8) {
                    // The index is stored in the shared session first, because createGame1 reads
                    // game_index rather than m_game_id.
                    RMApi.GetApi().m_gameSession.game_index = m_game_id;
                    TokClient.getInstance().sendCreateGame();
                    return;
                }

                // m_game_id is used as a list position here; the element's id field is the value
                // sent to the server.
                int game_type_id = RMApi.GetApi().m_gameTypes.get(m_game_id).id;
                // A non-negative type id is fetched before the category screen opens. A negative
                // one skips the network and takes the direct path below.
                if (game_type_id >= 0) {
                    m_dialog = ProgressDialog.show(Game4Activity.this, "Loading", "กำลังโหลด...");
                    // Makes the dialog's window background transparent.
                    m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RMApi.GetApi().get_game_types(game_type_id, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_dialog.dismiss();
                            Intent intent = new Intent(Game4Activity.this, GameCatActivity.class);
                            // NO_HISTORY finishes the category screen once the user leaves it, so
                            // it is not kept on the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("game_id", m_game_id);
                            // is_multi tells the category screen that it was reached from the
                            // multiplayer lobby.
                            intent.putExtra("is_multi", true);
                            startActivity(intent);
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_dialog.dismiss();
                            // A failure can arrive with no server response, so the message text is
                            // appended only when m_response exists.
                            if (event.m_response != null) {
                                Toast.makeText(Game4Activity.this.getApplication(), "Cannot Load game_types: " + event.m_response.message, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(Game4Activity.this.getApplication(), "Cannot Load game_types", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    return;
                }

                // Same intent as the success callback, used when there is no type id to load.
                Intent intent = new Intent(Game4Activity.this, GameCatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("game_id", m_game_id);
                intent.putExtra("is_multi", true);
                startActivity(intent);
            }
        });

        // A pending create request is handled at creation as well as in onResume; createGame1
        // clears the flag, so it never runs twice.
        if(TokClient.getInstance().mIsCreateGame) {
            createGame1();
        }
    }

    final void createGame1() {
        // The flag is cleared before any work so the check in onResume does not start the same
        // game again.
        TokClient.getInstance().mIsCreateGame = false;

        // The game comes from the shared session, not from the button or the intent, so every
        // client follows the session's choice.
        m_game_id = RMApi.GetApi().m_gameSession.game_index;
        RMGameType game = RMApi.GetApi().m_gameTypes.get(m_game_id);

        // -1 means there is no module to load.
        int game_module_id = -1;
        // An out-of-range module index leaves -1. For example, index 2 with two modules skips the
        // fetch and goes straight to createGame2.
        if (RMApi.GetApi().m_gameSession.game_module_index < game.gameModules.size()) {
            game_module_id = game.gameModules.get(RMApi.GetApi().m_gameSession.game_module_index).id;
        }
        if (game_module_id >= 0) {
            m_dialog = ProgressDialog.show(Game4Activity.this, "Loading", "กำลังโหลด...");
            m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            RMApi.GetApi().get_game_modules(game_module_id, new RMApi.RMEventEventListener() {
                @Override
                public void ReceiveFinish(RMApi.RMEvent event) {
                    m_dialog.dismiss();
                    // The game opens only after module data has loaded. On failure a toast shows
                    // and the lobby stays.
                    createGame2();
                }

                @Override
                public void ReceiveFailed(RMApi.RMEvent event) {
                    m_dialog.dismiss();
                    if (event.m_response != null) {
                        Toast.makeText(Game4Activity.this.getApplication(), "Cannot Load game_modules: " + event.m_response.message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Game4Activity.this.getApplication(), "Cannot Load game_modules", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }
        createGame2();
    }

    /**
     * Maps m_game_id 0 to 8 onto a game activity, for example 1 to GameBottleActivity. Any other
     * value starts nothing.
     */
    private void createGame2() {
        Intent intent = null;
        switch (m_game_id) {
            case 0:
                intent = new Intent(this, GameDrawActivity.class);
                break;
            case 1:
                intent = new Intent(this, GameBottleActivity.class);
                break;
            case 2:
                intent = new Intent(this, GameImgDiffActivity.class);
                break;
            case 3:
                intent = new Intent(this, GameDecodeActivity.class);
                break;
            case 4:
                intent = new Intent(this, GameCapActivity.class);
                break;

            case 5:
                intent = new Intent(this, GameHintActivity.class);
                break;
            case 6:
                intent = new Intent(this, GameTryActivity.class);
                break;
            case 7:
                intent = new Intent(this, GameTrapActivity.class);
                break;
            case 8:
                intent = new Intent(this, GameSwindleActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            // Every game started from here runs in multiplayer mode.
            intent.putExtra("is_multi", true);
            startActivity(intent);
        }
    }

    /**
     * Refreshes six player slots from TokClient.mUsers in list order, so slot i shows user i.
     */
    final void updateGUI() {
        ArrayList views = new ArrayList<>();
        views.add(findViewById(R.id.img_player0));
        views.add(findViewById(R.id.img_player1));
        views.add(findViewById(R.id.img_player2));
        views.add(findViewById(R.id.img_player3));
        views.add(findViewById(R.id.img_player4));
        views.add(findViewById(R.id.img_player5));
        // Hands the six player image views to TokClient as the containers for player video.
        TokClient.getInstance().updateViewContainer(views);

        ImageView imgStatus0 = findViewById(R.id.img_status0);
        ImageView imgStatus1 = findViewById(R.id.img_status1);
        ImageView imgStatus2 = findViewById(R.id.img_status2);
        ImageView imgStatus3 = findViewById(R.id.img_status3);
        ImageView imgStatus4 = findViewById(R.id.img_status4);
        ImageView imgStatus5 = findViewById(R.id.img_status5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int total = users.size();
        // A slot is green only when that user exists and isready > 0. With 3 users, slots 3 to 5
        // are always red.
        imgStatus0.setImageResource((total > 0 && users.get(0).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);
        imgStatus1.setImageResource((total > 1 && users.get(1).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);
        imgStatus2.setImageResource((total > 2 && users.get(2).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);
        imgStatus3.setImageResource((total > 3 && users.get(3).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);
        imgStatus4.setImageResource((total > 4 && users.get(4).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);
        imgStatus5.setImageResource((total > 5 && users.get(5).isready > 0) ? R.drawable.ic_circle_green : R.drawable.ic_circle_red);

        TextView text0 = findViewById(R.id.text_player0);
        TextView text1 = findViewById(R.id.text_player1);
        TextView text2 = findViewById(R.id.text_player2);
        TextView text3 = findViewById(R.id.text_player3);
        TextView text4 = findViewById(R.id.text_player4);
        TextView text5 = findViewById(R.id.text_player5);

        // INVISIBLE rather than GONE keeps empty slots taking their layout space.
        text0.setVisibility((total > 0) ? View.VISIBLE : View.INVISIBLE);
        text1.setVisibility((total > 1) ? View.VISIBLE : View.INVISIBLE);
        text2.setVisibility((total > 2) ? View.VISIBLE : View.INVISIBLE);
        text3.setVisibility((total > 3) ? View.VISIBLE : View.INVISIBLE);
        text4.setVisibility((total > 4) ? View.VISIBLE : View.INVISIBLE);
        text5.setVisibility((total > 5) ? View.VISIBLE : View.INVISIBLE);

        text0.setText((total > 0) ? users.get(0).username : "");
        text1.setText((total > 1) ? users.get(1).username : "");
        text2.setText((total > 2) ? users.get(2).username : "");
        text3.setText((total > 3) ? users.get(3).username : "");
        text4.setText((total > 4) ? users.get(4).username : "");
        text5.setText((total > 5) ? users.get(5).username : "");

        Button btnStart = findViewById(R.id.btn_start);
        if (TokClient.getInstance().mIsHost) {
            // The host can start only with at least two users and none at isready 0. For example,
            // users at 1, 1, 0 leave the button off, and a lone ready host is also off because
            // total > 1 fails.
            boolean enabled = (total > 1);
            for (int i = 0; i < total; i++) {
                if (users.get(i).isready == 0) {
                    enabled = false;
                    break;
                }
            }
            btnStart.setEnabled(enabled);
        } else {
            // Only the host can ever enable the start button.
            btnStart.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The host drops its own ready state, sends "cancelready" and returns to the previous
        // screen. A guest is sent back to MainActivity instead.
        if (TokClient.getInstance().mIsHost) {
            TokClient.getInstance().mPUser.isready = 0;
            TokClient.getInstance().sendJSONObj("cancelready", -1, null);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task's back stack, so MainActivity becomes its
            // only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Video and audio are subscribed only while the lobby is in front; onPause turns both off.
        TokClient.getInstance().setSubscribeVideo(true);
        TokClient.getInstance().setSubscribeAudio(true);
        // The listener is replaced on every resume. Each callback moves its work onto the UI
        // thread with runOnUiThread before touching views.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onHostDisconnect() {
                Game4Activity.this.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game4Activity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Game4Activity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Game4Activity.this.startActivity(intent);
                        }
                    });
                    builder.show();
                });
            }

            @Override
            public void onUpdateUser() {
                Game4Activity.this.runOnUiThread(() -> {
                    updateGUI();
                });
            }

            @Override
            public void onUpdateMessage(String action, JSONObject message) {
                Game4Activity.this.runOnUiThread(() -> {
                    // "creategame" launches the game; any other action only refreshes the slots.
                    if (action.equals("creategame")) {
                        createGame1();
                    } else {
                        updateGUI();
                    }
                });
            }
        });
        // Draws the current player state without waiting for the first event.
        updateGUI();

        // A creategame that arrived while the category screen was in front starts the game now.
        if(TokClient.getInstance().mIsCreateGame) {
            createGame1();
        }

        // Announces this client as waiting in the lobby once the listener is in place to receive
        // replies.
        TokClient.getInstance().sendJSONObj("ready2play", -1, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An empty list detaches the lobby's views from the video feed.
        ArrayList<RelativeLayout> views = new ArrayList<>();
        TokClient.getInstance().updateViewContainer(views);
        TokClient.getInstance().setSubscribeVideo(false);
        TokClient.getInstance().setSubscribeAudio(false);
        // With the listener cleared, a paused lobby gets no signalling callbacks.
        TokClient.getInstance().setListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
