/*
 * Hosts the drawing game view in the same shell as the decode screen: the intent's multiplayer
 * flag sets the player strip's visibility, the end screen and the back behaviour. The view reports
 * only its end through the listener, and the score is sent on with game id 0. In multiplayer mode,
 * TokClient's signaling listener passes the room's users and messages to the UI thread, and
 * onResume and onPause switch subscriptions and the six player tiles on and off.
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

public class GameDrawActivity extends AppCompatActivity {
    /**
     * The game view from the layout; its m_isMulti flag, copied from the intent, is what every
     * later branch in this activity reads to choose between single and multiplayer behaviour.
     */
    GameDrawView m_game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_draw);

        initInstance();
    }

    private void initInstance() {

        Intent intent = getIntent();
        final boolean isMulti = intent.getBooleanExtra("is_multi", false);

        final LinearLayout layout = findViewById(R.id.layout1);
        // The player strip is shown only in multiplayer; INVISIBLE hides it while keeping its
        // space in the layout.
        layout.setVisibility(isMulti==false ? View.INVISIBLE : View.VISIBLE);

        final ImageButton btnBack = findViewById(R.id.btn_back);

        m_game = findViewById(R.id.game);
        m_game.m_isMulti = isMulti;
        m_game.setGameListener(new GameDrawView.GameListener() {
            @Override
            public void onEndGame(int score) {
                m_game.destroy();

                if(m_game.m_isMulti==true) {
                    Intent intent = new Intent(GameDrawActivity.this, GameEnd1Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 0);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(GameDrawActivity.this, GameEnd2Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 0);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
            }
        });
        // init runs after the listener is attached, so the view already has its listener during
        // init.
        m_game.init();



        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each callback that touches views is posted with runOnUiThread, so TokClient may invoke
        // these from any thread.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onHostDisconnect() {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameDrawActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK on the room-closed dialog leaves through onBackPressed, which in
                            // multiplayer starts MainActivity in a cleared task.
                            onBackPressed();
                        }
                    });
                    builder.show();
                });
            }

            @Override
            public void onUpdateUser() {
                runOnUiThread(()->{
                    updateGUI();
                });
            }

            @Override
            public void onUpdateMessage(String type, JSONObject msg) {
                runOnUiThread(()->{
                    m_game.onUpdateMessage(type, msg);
                });
            }

            @Override
            public void onConnectFailed() {

            }
        });
        // The ready2start signal is sent whether or not the game is multiplayer, once the listener
        // is set, so a reply that comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);

    }

    @Override
    public void onBackPressed(){
        m_game.destroy();
        if(m_game.m_isMulti==true){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    /**
     * Rebinds the six video tiles, in order img0 to img5, and six name labels to TokClient's
     * current user list, where label i belongs to user i. For example, with 4 users, labels 0 to 3
     * show names and labels 4 and 5 are hidden and emptied; users beyond the sixth get no label.
     */
    final void updateGUI()
    {
        m_game.invalidate();

        ArrayList<RelativeLayout> layouts = new ArrayList<>();
        layouts.add(findViewById(R.id.img0));
        layouts.add(findViewById(R.id.img1));
        layouts.add(findViewById(R.id.img2));
        layouts.add(findViewById(R.id.img3));
        layouts.add(findViewById(R.id.img4));
        layouts.add(findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(layouts);


        TextView player0 = findViewById(R.id.text_player0);
        TextView player1 = findViewById(R.id.text_player1);
        TextView player2 = findViewById(R.id.text_player2);
        TextView player3 = findViewById(R.id.text_player3);
        TextView player4 = findViewById(R.id.text_player4);
        TextView player5 = findViewById(R.id.text_player5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int user_cnt = users.size();

        player0.setVisibility(user_cnt>0?View.VISIBLE:View.INVISIBLE);
        player1.setVisibility(user_cnt>1?View.VISIBLE:View.INVISIBLE);
        player2.setVisibility(user_cnt>2?View.VISIBLE:View.INVISIBLE);
        player3.setVisibility(user_cnt>3?View.VISIBLE:View.INVISIBLE);
        player4.setVisibility(user_cnt>4?View.VISIBLE:View.INVISIBLE);
        player5.setVisibility(user_cnt>5?View.VISIBLE:View.INVISIBLE);

        player0.setText(user_cnt>0? users.get(0).username: "");
        player1.setText(user_cnt>1? users.get(1).username: "");
        player2.setText(user_cnt>2? users.get(2).username: "");
        player3.setText(user_cnt>3? users.get(3).username: "");
        player4.setText(user_cnt>4? users.get(4).username: "");
        player5.setText(user_cnt>5? users.get(5).username: "");

        // bringToFront raises each label above its siblings in its parent once the tiles have been
        // handed over.
        player0.bringToFront();
        player1.bringToFront();
        player2.bringToFront();
        player3.bringToFront();
        player4.bringToFront();
        player5.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(m_game.m_isMulti==true){
            TokClient.getInstance().setSubscribeVideo(true);
            TokClient.getInstance().setSubscribeAudio(true);
            updateGUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(m_game.m_isMulti==true) {
            ArrayList<RelativeLayout> layouts = new ArrayList<>();
            TokClient.getInstance().updateViewContainer(layouts);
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
        // The listener is always installed, so it is always cleared.
        TokClient.getInstance().setListener(null);
    }
}
