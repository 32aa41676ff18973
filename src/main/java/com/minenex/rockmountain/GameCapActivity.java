/*
 * Runs one game session in a custom game view, configured from the shared API session's module
 * index and the "is_multi" intent extra. When the game ends, it opens one of two result screens
 * with the score and a fixed game id. Signaling callbacks from the TokClient singleton are moved
 * onto the UI thread. A user update refreshes six player slots, a message is forwarded to the game
 * view, and a host disconnect shows a dialog that leads to back navigation. In multiplayer,
 * onResume and onPause switch video and audio subscription on and off, and onDestroy clears the
 * listener.
 */
package com.minenex.rockmountain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifTextView;

public class GameCapActivity extends AppCompatActivity {

    /**
     * Found in initInstance; its m_isMulti flag is what the end, back, resume and pause handlers
     * read, so none of them can run before onCreate has set it.
     */
    GameCapView m_game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for the whole game, since play may go on without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_cap);

        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        RMApi api = RMApi.GetApi();
        // The index picks the animated background: 3 shows the thunder drawable, 4 the gem
        // drawable, and any value above 4 shows the view with no drawable set here. For example,
        // index 2 leaves the view invisible.
        int module_index = api.m_gameSession.game_module_index;
        boolean isMulti = intent.getBooleanExtra("is_multi", false);

        GifTextView gifTextView = findViewById(R.id.gifView);
        gifTextView.setVisibility((module_index > 2) ? View.VISIBLE : View.INVISIBLE);
        if (module_index == 3) {
            gifTextView.setBackgroundResource(R.drawable.g_thunder);
        } else if (module_index == 4) {
            gifTextView.setBackgroundResource(R.drawable.g_gem);
        }


        LinearLayout layout1 = findViewById(R.id.layout1);
        // The row this layout holds is shown only in multiplayer.
        layout1.setVisibility(!isMulti ? View.INVISIBLE : View.VISIBLE);

        ImageButton btn_back = findViewById(R.id.btn_back);
        m_game = findViewById(R.id.game);
        // The mode is copied onto the view, and the rest of the activity reads it from there
        // rather than from the intent.
        m_game.m_isMulti = isMulti;
        m_game.setGameListener(new GameCapView.GameListener() {
            @Override
            public void onEndGame(int score) {
                // Both branches send the same three extras and differ only in the result screen
                // they open.
                m_game.destroy();

                if (m_game.m_isMulti) {
                    Intent intent = new Intent(GameCapActivity.this, GameEnd1Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 4);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GameCapActivity.this, GameEnd2Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 4);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
            }
        });
        m_game.init(module_index);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Installed in both modes. Each callback that touches views is posted with runOnUiThread.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onHostDisconnect() {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameCapActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                    builder.show();
                });
            }

            @Override
            public void onUpdateUser() {
                runOnUiThread(() -> {
                    updateGUI();
                });
            }

            @Override
            public void onUpdateMessage(String msg, JSONObject message) {
                runOnUiThread(() -> m_game.onUpdateMessage(msg, message));

            }
        });
        // Announced once the listener is set, so a reply that comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);
    }

    @Override
    public void onBackPressed() {
        // The game is stopped on both paths. Multiplayer restarts MainActivity on a cleared task,
        // so no earlier screen of the session stays on the back stack; solo play just finishes
        // back to the previous screen.
        m_game.destroy();

        if (m_game.m_isMulti) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Redraws the game, hands the client the six containers in slot order, then fills one label
     * per user, up to six. For example, with 2 users, labels 0 and 1 show those names and labels 2
     * to 5 are hidden and emptied. Users past the sixth get no label.
     */
    final void updateGUI() {
        m_game.invalidate();
        ArrayList viewContainers = new ArrayList<>();
        viewContainers.add(findViewById(R.id.img0));
        viewContainers.add(findViewById(R.id.img1));
        viewContainers.add(findViewById(R.id.img2));
        viewContainers.add(findViewById(R.id.img3));
        viewContainers.add(findViewById(R.id.img4));
        viewContainers.add(findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(viewContainers);

        TextView user0 = findViewById(R.id.text_player0);
        TextView user1 = findViewById(R.id.text_player1);
        TextView user2 = findViewById(R.id.text_player2);
        TextView user3 = findViewById(R.id.text_player3);
        TextView user4 = findViewById(R.id.text_player4);
        TextView user5 = findViewById(R.id.text_player5);
        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int num_users = users.size();

        user0.setVisibility(num_users > 0 ? View.VISIBLE : View.INVISIBLE);
        user1.setVisibility(num_users > 1 ? View.VISIBLE : View.INVISIBLE);
        user2.setVisibility(num_users > 2 ? View.VISIBLE : View.INVISIBLE);
        user3.setVisibility(num_users > 3 ? View.VISIBLE : View.INVISIBLE);
        user4.setVisibility(num_users > 4 ? View.VISIBLE : View.INVISIBLE);
        user5.setVisibility(num_users > 5 ? View.VISIBLE : View.INVISIBLE);

        user0.setText(num_users > 0 ? users.get(0).username : "");
        user1.setText(num_users > 1 ? users.get(1).username : "");
        user2.setText(num_users > 2 ? users.get(2).username : "");
        user3.setText(num_users > 3 ? users.get(3).username : "");
        user4.setText(num_users > 4 ? users.get(4).username : "");
        user5.setText(num_users > 5 ? users.get(5).username : "");

        // Raises each label above its siblings so it stays visible over the containers.
        user0.bringToFront();
        user1.bringToFront();
        user2.bringToFront();
        user3.bringToFront();
        user4.bringToFront();
        user5.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Solo play has no session to subscribe to, so it skips all signaling work.
        if (!m_game.m_isMulti) return;
        TokClient.getInstance().setSubscribeVideo(true);
        TokClient.getInstance().setSubscribeAudio(true);
        updateGUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!m_game.m_isMulti) return;
        // An empty list hands the client no containers, which detaches the views before
        // subscription stops.
        ArrayList<RelativeLayout> viewContainers = new ArrayList<>();
        TokClient.getInstance().updateViewContainer(viewContainers);
        TokClient.getInstance().setSubscribeVideo(false);
        TokClient.getInstance().setSubscribeAudio(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop the listener, installed in both modes, so later signaling events do not call into
        // this destroyed activity.
        TokClient.getInstance().setListener(null);
    }
}
