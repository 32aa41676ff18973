/*
 * Hosts a GameBottleView in single-player or multiplayer mode, chosen by the "is_multi" extra. In
 * multiplayer it shows player names and video slots, forwards TokClient messages to the view, and
 * on game end opens GameEnd3Activity with request code 100. A RESULT_OK reply re-initialises the
 * view for another round. The signalling listener is set in initInstance and cleared in onDestroy,
 * while video and audio subscription follow onResume and onPause in multiplayer only.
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

import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

public class GameBottleActivity extends AppCompatActivity {
    /**
     * The game view from the layout; its m_isMulti flag is the mode switch that every lifecycle
     * method below checks.
     */
    GameBottleView m_game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_bottle);
        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        // Without the extra the game runs single-player.
        boolean isMulti = intent.getBooleanExtra("is_multi", false);

        LinearLayout layout1 = findViewById(R.id.layout1);
        // The player strip is hidden in single-player but keeps its layout space.
        layout1.setVisibility(isMulti ? View.VISIBLE : View.INVISIBLE);

        ImageButton imageButtonBack = findViewById(R.id.btn_back);
        m_game = findViewById(R.id.game);
        // The mode is set before the listener is attached and before init is called.
        m_game.m_isMulti = isMulti;
        m_game.setGameListener(new GameBottleView.GameListener() {
            @Override
            public void onEndGame(String loser_name,String penalty) {
                // The view is destroyed first in both modes; in single-player nothing else happens
                // here and the screen stays.
                m_game.destroy();
                if (m_game.m_isMulti) {
                    Intent intent = new Intent(GameBottleActivity.this, GameEnd3Activity.class);
                    intent.putExtra("penalty", penalty);
                    intent.putExtra("loser_name", loser_name);
                    // Game id 1 is the index Game4Activity maps to this activity.
                    intent.putExtra("game_id", 1);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    // Request code 100 is the one onActivityResult checks to start a new round.
                    startActivityForResult(intent, 100);
                }
            }
        });
        m_game.init();

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onHostDisconnect() {
                GameBottleActivity.this.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameBottleActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the room goes through onBackPressed, which destroys the game
                            // and, in multiplayer, returns to MainActivity.
                            GameBottleActivity.this.onBackPressed();
                        }
                    });
                    builder.show();
                });
            }

            @Override
            public void onUpdateUser() {
                GameBottleActivity.this.runOnUiThread(() -> {
                    updateGUI();
                });
            }

            @Override
            public void onUpdateMessage(String action, JSONObject message) {
                GameBottleActivity.this.runOnUiThread(() -> {
                    // Every signalling message goes to the game view; user changes only refresh
                    // the labels.
                    m_game.onUpdateMessage(action, message);
                });
            }
        });
        // Announced once the listener is set, so a reply that comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the end screen restarts the game; any other result leaves the
        // finished game as it is.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                m_game.init();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The game view is destroyed before either exit path.
        m_game.destroy();

        if (m_game.m_isMulti) {
            // In multiplayer the task is cleared back to MainActivity rather than returning to the
            // lobby.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    final void updateGUI() {
        // Redraws the game view alongside the player labels.
        m_game.invalidate();

        ArrayList views = new ArrayList<>();
        views.add(findViewById(R.id.img0));
        views.add(findViewById(R.id.img1));
        views.add(findViewById(R.id.img2));
        views.add(findViewById(R.id.img3));
        views.add(findViewById(R.id.img4));
        views.add(findViewById(R.id.img5));
        // Hands the six image slots to TokClient as the containers for player video.
        TokClient.getInstance().updateViewContainer(views);

        TextView text0 = findViewById(R.id.text_player0);
        TextView text1 = findViewById(R.id.text_player1);
        TextView text2 = findViewById(R.id.text_player2);
        TextView text3 = findViewById(R.id.text_player3);
        TextView text4 = findViewById(R.id.text_player4);
        TextView text5 = findViewById(R.id.text_player5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int total = users.size();
        // Labels show for existing users only, in list order, so with 2 users labels 2 to 5 are
        // hidden and blank.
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
        // bringToFront moves each label to the top of its parent's drawing order, so names stay
        // above the video slots.
        text0.bringToFront();
        text1.bringToFront();
        text2.bringToFront();
        text3.bringToFront();
        text4.bringToFront();
        text5.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Video, audio and labels are only used in multiplayer.
        if (m_game.m_isMulti) {
            TokClient.getInstance().setSubscribeVideo(true);
            TokClient.getInstance().setSubscribeAudio(true);
            updateGUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_game.m_isMulti) {
            // An empty list detaches this screen's views from the video feed while it is paused.
            ArrayList<RelativeLayout> views = new ArrayList<>();
            TokClient.getInstance().updateViewContainer(views);
            TokClient.getInstance().setSubscribeVideo(false);
            TokClient.getInstance().setSubscribeAudio(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is set in both modes, so it is cleared in both.
        TokClient.getInstance().setListener(null);
    }
}
