/*
 * Runs the game screen in single-player or multiplayer mode, chosen by the boolean "is_multi"
 * intent extra. Setup gives the mode to GameTryView, initialises it and wires the two buttons. It
 * also registers a TokClient listener whose callbacks are moved to the UI thread and passed to the
 * view or to updateGUI. In multiplayer, onResume turns video and audio subscription on, onPause
 * turns them off, and onDestroy detaches the listener.
 */
package com.minenex.rockmountain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

public class GameTryActivity extends AppCompatActivity {

    /**
     * Assigned in initInstance during onCreate; every later callback and lifecycle method relies
     * on it being set.
     */
    GameTryView m_game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_try);
        initInstance();
    }

    private void initInstance() {

        // A missing extra means single-player. The flag decides whether layout1 is shown and how
        // the view behaves.
        boolean m_isMulti = getIntent().getBooleanExtra("is_multi",false);
        LinearLayout layout1 = findViewById(R.id.layout1);
        // INVISIBLE rather than GONE, so layout1 keeps its space even in single-player.
        layout1.setVisibility( m_isMulti ? View.VISIBLE : View.INVISIBLE );

        ImageButton btn_back = findViewById(R.id.btn_back);
        Button btn_main = findViewById(R.id.btn_main);
        m_game = findViewById(R.id.game);

        // The mode must be set before init(), because init starts the game at once in
        // single-player.
        m_game.m_isMulti = m_isMulti;
        m_game.init();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed also calls destroy; removing the callbacks a second time has no
                // further effect.
                m_game.destroy();
                onBackPressed();
            }
        });
        btn_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the back handling first, which stops the view. It then starts MainActivity
                // with flags that clear the existing task, leaving that screen as the only one.
                onBackPressed();
                Intent intent = new Intent(GameTryActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        // Each callback hops to the UI thread through runOnUiThread, so views are touched there
        // whichever thread TokClient calls from.
        TokClient.getInstance().setListener( new TokClient.SignalingInterface() {
            @Override
            public void onUpdateMessage(String cmd, JSONObject obj) {
                GameTryActivity.this.runOnUiThread(()->{
                    m_game.onUpdateMessage(cmd,obj);
                });
            }
            @Override
            public void onUpdateUser() {
                GameTryActivity.this.runOnUiThread(()->{
                    updateGUI();
                });
            }

            @Override
            public void onHostDisconnect() {
                GameTryActivity.this.runOnUiThread(()->{
                    // When the host disconnects an alert is shown, and OK takes the same exit path
                    // as the back key.
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameTryActivity.this);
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

            // Connection failures get no handling on this screen.
            @Override
            public void onConnectFailed() {

            }
        } );
        // Announced once the listener is set, so a reply that comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start",-1,null);

    }

    @Override
    public void onBackPressed() {
        // Stops the view's tick loop before leaving. super.onBackPressed is never called, so this
        // method is the whole back behaviour.
        m_game.destroy();

        // Multiplayer returns to MainActivity in a fresh task; single-player just closes this
        // screen.
        if ( m_game.m_isMulti ) {
            Intent intent = new Intent(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Redraws the game view and hands the six containers img0 to img5 to TokClient. It then labels
     * the first six users in list order.
     */
    final void updateGUI() {

        m_game.invalidate();

        ArrayList<RelativeLayout> m_viewContainer = new ArrayList<RelativeLayout>();
        m_viewContainer.add(findViewById(R.id.img0));
        m_viewContainer.add(findViewById(R.id.img1));
        m_viewContainer.add(findViewById(R.id.img2));
        m_viewContainer.add(findViewById(R.id.img3));
        m_viewContainer.add(findViewById(R.id.img4));
        m_viewContainer.add(findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(m_viewContainer);

        TextView text_player0 = findViewById(R.id.text_player0);
        TextView text_player1 = findViewById(R.id.text_player1);
        TextView text_player2 = findViewById(R.id.text_player2);
        TextView text_player3 = findViewById(R.id.text_player3);
        TextView text_player4 = findViewById(R.id.text_player4);
        TextView text_player5 = findViewById(R.id.text_player5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int playerCount = users.size();

        // Label k shows only when at least k+1 users exist. With 3 users, labels 0 to 2 carry
        // names and 3 to 5 are invisible and blank; users past the sixth get no label.
        text_player0.setVisibility( playerCount > 0 ? View.VISIBLE : View.INVISIBLE );
        text_player1.setVisibility( playerCount > 1 ? View.VISIBLE : View.INVISIBLE );
        text_player2.setVisibility( playerCount > 2 ? View.VISIBLE : View.INVISIBLE );
        text_player3.setVisibility( playerCount > 3 ? View.VISIBLE : View.INVISIBLE );
        text_player4.setVisibility( playerCount > 4 ? View.VISIBLE : View.INVISIBLE );
        text_player5.setVisibility( playerCount > 5 ? View.VISIBLE : View.INVISIBLE );

        text_player0.setText( playerCount > 0 ? users.get(0).username : "" );
        text_player1.setText( playerCount > 1 ? users.get(1).username : "" );
        text_player2.setText( playerCount > 2 ? users.get(2).username : "" );
        text_player3.setText( playerCount > 3 ? users.get(3).username : "" );
        text_player4.setText( playerCount > 4 ? users.get(4).username : "" );
        text_player5.setText( playerCount > 5 ? users.get(5).username : "" );

        // Raises each label above its siblings so it draws over the containers.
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

        // Only multiplayer turns subscriptions back on and refreshes the player area when the
        // screen returns.
        if ( m_game.m_isMulti ) {
            TokClient.getInstance().setSubscribeVideo(true);
            TokClient.getInstance().setSubscribeAudio(true);
            updateGUI();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        if ( m_game.m_isMulti ) {
            // While paused, an empty container list is handed over and both subscriptions are
            // turned off; onResume restores them.
            ArrayList<RelativeLayout> layouts = new ArrayList<RelativeLayout>();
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
        // Detaches the listener so TokClient callbacks no longer reach this destroyed activity or
        // its view.
        TokClient.getInstance().setListener(null);
    }
}
