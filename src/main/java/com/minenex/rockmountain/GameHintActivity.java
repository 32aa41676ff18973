/*
 * Runs a hint game held in GameHintView, in single or multi mode as the starting intent says. In
 * multi mode it shows up to six player names and view slots, fed by the shared TokClient
 * singleton. The TokClient listener passes room-closed alerts, user-list changes and game messages
 * to the UI thread. When the view reports the end of the game, the activity destroys the view and
 * opens one of two end screens with the score, a game id of 5 and the mode. Media subscription
 * follows onResume and onPause, in multi mode only.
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

public class GameHintActivity extends AppCompatActivity {
    /**
     * Set in initInstance and read by every later callback and lifecycle method, which also take
     * the mode from its m_isMulti.
     */
    GameHintView m_game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_game_hint);

        initInstance();
    }

    private void initInstance() {
        // A missing extra means single mode.
        boolean is_multi = getIntent().getBooleanExtra("is_multi", false);

        LinearLayout layout1 = findViewById(R.id.layout1);
        // INVISIBLE rather than GONE, so the hidden row still takes its space and the layout does
        // not shift between modes.
        layout1.setVisibility(is_multi ? View.VISIBLE:View.INVISIBLE);

        ImageButton btnBack = findViewById(R.id.btn_back);

        m_game = findViewById(R.id.game);
        m_game.m_isMulti = is_multi;
        m_game.setGameListener(new GameHintView.GameListener() {
            @Override
            public void onEndGame(int score) {
                // The view is torn down before the end screen opens, but this activity is not
                // finished here and stays below it.
                m_game.destroy();
                // Multi mode goes to GameEnd1Activity and single mode to GameEnd2Activity, with
                // the same three extras.
                if (m_game.m_isMulti) {
                    Intent intent = new Intent(GameHintActivity.this, GameEnd1Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 5);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GameHintActivity.this, GameEnd2Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 5);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
            }
        });
        m_game.init();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the back button through onBackPressed, so it gets the same teardown and
                // navigation.
                onBackPressed();
            }
        });

        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onHostDisconnect() {
                // Each callback moves to the UI thread first, because the dialog and views may be
                // touched only there.
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameHintActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming goes through onBackPressed, which in multi mode clears
                            // the task back to the main screen.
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
            public void onUpdateMessage(String request, JSONObject data) {
                runOnUiThread(() -> {
                    m_game.onUpdateMessage(request, data);
                });
            }
        });
        // Tells the session this client has loaded the game; sent with every start, single or
        // multi, once the listener above is set, so a reply that comes at once reaches it.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);
    }

    @Override
    public void onBackPressed() {
        // The view is destroyed in both modes before leaving.
        m_game.destroy();

        if (m_game.m_isMulti) {
            Intent intent = new Intent(GameHintActivity.this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, so
            // back cannot return to the game.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Single mode just returns to the screen that started it.
            finish();
        }
    }

    final void updateGUI(){
        m_game.invalidate();

        // The six slot views go to TokClient in the order img0 to img5; onPause hands over an
        // empty list instead.
        ArrayList list = new ArrayList<>();
        list.add(findViewById(R.id.img0));
        list.add(findViewById(R.id.img1));
        list.add(findViewById(R.id.img2));
        list.add(findViewById(R.id.img3));
        list.add(findViewById(R.id.img4));
        list.add(findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(list);

        TextView text_player0 = findViewById(R.id.text_player0);
        TextView text_player1 = findViewById(R.id.text_player1);
        TextView text_player2 = findViewById(R.id.text_player2);
        TextView text_player3 = findViewById(R.id.text_player3);
        TextView text_player4 = findViewById(R.id.text_player4);
        TextView text_player5 = findViewById(R.id.text_player5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        // Label i is shown and named only when size > i. For example, with 3 users, labels 0 to 2
        // show names and 3 to 5 are blank and invisible. Users past the sixth are not shown.
        int size = users.size();
        text_player0.setVisibility(size>0 ? View.VISIBLE:View.INVISIBLE);
        text_player1.setVisibility(size>1 ? View.VISIBLE:View.INVISIBLE);
        text_player2.setVisibility(size>2 ? View.VISIBLE:View.INVISIBLE);
        text_player3.setVisibility(size>3 ? View.VISIBLE:View.INVISIBLE);
        text_player4.setVisibility(size>4 ? View.VISIBLE:View.INVISIBLE);
        text_player5.setVisibility(size>5 ? View.VISIBLE:View.INVISIBLE);
        text_player0.setText(size>0 ? users.get(0).username:"");
        text_player1.setText(size>1 ? users.get(1).username:"");
        text_player2.setText(size>2 ? users.get(2).username:"");
        text_player3.setText(size>3 ? users.get(3).username:"");
        text_player4.setText(size>4 ? users.get(4).username:"");
        text_player5.setText(size>5 ? users.get(5).username:"");

        // Raises each label above the other children of its parent, so the names stay visible over
        // the slots.
        text_player0.bringToFront();
        text_player1.bringToFront();
        text_player2.bringToFront();
        text_player3.bringToFront();
        text_player4.bringToFront();
        text_player5.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Multi mode only: turns media back on and refreshes the slots and names.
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
            // Clears TokClient's view slots before turning off video and audio, which onResume
            // turns back on.
            ArrayList<RelativeLayout> list = new ArrayList<>();
            TokClient.getInstance().updateViewContainer(list);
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

        // The listener set in initInstance in both modes is cleared, so the shared client no
        // longer holds this activity after it is destroyed.
        TokClient.getInstance().setListener(null);
    }
}
