/*
 * Hosts the decode game view and serves its requests: the view calls back through its listener for
 * page data, for the answer keyboard and for spending points, and this activity answers each one
 * with RMApi calls or dialogs. A final score goes to one of two end screens, chosen by the
 * multiplayer flag. A chain of PageEventListener and then Img0EventListener fetches a page and,
 * when needed, its first image before the game starts or ready2start2 is sent. In multiplayer
 * mode, TokClient's signaling listener passes user lists and messages to the UI thread, and
 * onResume and onPause switch subscriptions and the six player tiles on and off. m_point_type
 * holds one point request open at a time.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameModule;
import com.minenex.rockmountain.api.RMGamePage;
import com.minenex.rockmountain.api.RMGameSession;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

public class GameDecodeActivity extends AppCompatActivity {
    /**
     * The game view from the layout; its m_isMulti flag, copied from the intent, is what every
     * later branch in this activity reads to choose between single and multiplayer behaviour.
     */
    GameDecodeView m_game;

    /**
     * Latest answer dialog shown by showKeyboard; the text dialog's callbacks dismiss it through
     * this field rather than through a captured local.
     */
    private AlertDialog m_textDialog = null;

    /**
     * Type of the point request in progress, or -1 when none; onReqUsePoint drops new requests
     * while it is not -1, and NO, cancel, the not-enough-points OK and both server replies set it
     * back to -1.
     */
    private int m_point_type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag belongs to this window, so it stops applying once the activity's window is
        // gone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_decode);

        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        final int game_module_id = intent.getIntExtra("game_module_id", 0);
        final boolean isMulti = intent.getBooleanExtra("is_multi", false);

        final LinearLayout layout = findViewById(R.id.layout1);
        // The player-tile strip is shown only in multiplayer; INVISIBLE hides it but keeps its
        // space in the layout.
        layout.setVisibility(isMulti==false ? View.INVISIBLE : View.VISIBLE);

        final ImageButton btnBack = findViewById(R.id.btn_back);

        m_game = findViewById(R.id.game);
        m_game.m_isMulti = isMulti;

        m_game.setGameListener(new GameDecodeView.GameListener() {
            @Override
            public void onEndGame(int score) {
                m_game.destroy();
                if(m_game.m_isMulti==true) {
                    Intent intent = new Intent(GameDecodeActivity.this, GameEnd1Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 3);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(GameDecodeActivity.this, GameEnd2Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 3);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
                m_game.destroy();
            }

            @Override
            public void onReqImage(int showscore) {
                RMGameSession game_session = RMApi.GetApi().m_gameSession;
                RMGameModule module = RMApi.GetApi().m_gameTypes.get(game_session.game_index).gameModules.get(game_session.game_module_index);
                RMGamePage gamePage = module.gamePages.get(showscore);

                // The page is fetched first, and PageEventListener may then download its first
                // image; only after that does the inner listener run, sending ready2start2 instead
                // of starting in multiplayer, or starting the game directly in solo. Any failure
                // leaves through onBackPressed.
                RMApi.GetApi().get_game_pages(game_session.game_index,
                        gamePage.id,
                        new PageEventListener(gamePage, new RMApi.RMEventEventListener() {
                            @Override
                            public void ReceiveFinish(RMApi.RMEvent e) {
                                if (m_game.m_isMulti==true) {
                                    TokClient.getInstance().sendJSONObj("ready2start2",-1,null);
                                }
                                else {
                                    m_game.startGame();
                                }
                            }

                            @Override
                            public void ReceiveFailed(RMApi.RMEvent e) {
                                onBackPressed();
                            }
                        }));
            }

            @Override
            public void onShowKeyboard() {
                showKeyboard();
            }

            @Override
            public void onReqUsePoint(final int cost, int type) {
                // A request that arrives while a dialog or server call is still pending is
                // dropped, not queued.
                if(m_point_type!=-1)
                    return;

                m_point_type = type;

                AlertDialog.Builder builder = new AlertDialog.Builder(GameDecodeActivity.this);
                builder.setTitle("Alert");
                if(type==0)
                    builder.setMessage("คุณต้องการใช้ "+cost+" คะแนน เพื่อใช้คำใบ้หรือไม่");
                else
                    builder.setMessage("คุณต้องการใช้ "+cost+" คะแนน เพื่อข้ามหรือไม่");
                builder.setPositiveButton("YES",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The balance is checked against the locally cached m_user.point; when it
                        // is below cost, nothing is posted, and the OK button calls usePoint(-1)
                        // just as NO does.
                        if(RMApi.GetApi().m_user.point<cost) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(GameDecodeActivity.this);
                            builder.setTitle("Alert");
                            builder.setMessage("คุณมีคะแนนไม่เพียงพอ");
                            builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    m_game.usePoint(-1);
                                    m_point_type = -1;
                                }
                            });
                            // Back or a tap outside counts as OK.
                            builder.setOnCancelListener(d -> { m_game.usePoint(-1); m_point_type = -1; });
                            builder.show();
                        }
                        else {
                            // The server is asked to add -cost points; the local balance is
                            // lowered only after it reports success, so, for example, a balance of
                            // 50 and a cost of 20 leave 30.
                            RMApi.GetApi().post_points(-cost, "hint", "use hint", new RMApi.RMEventEventListener() {
                                @Override
                                public void ReceiveFinish(RMApi.RMEvent e) {
                                    RMApi.GetApi().m_user.point -= cost;
                                    // m_point_type is read before it is reset, to tell the view
                                    // which action was paid for.
                                    m_game.usePoint(m_point_type);
                                    m_point_type = -1;
                                }

                                @Override
                                public void ReceiveFailed(RMApi.RMEvent e) {
                                    // The server's message is added when a response came back;
                                    // otherwise only the generic text is shown.
                                    if(e.m_response!=null)
                                        Toast.makeText(getApplication(), "Hint Failed: "+e.m_response.message, Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(getApplication(), "Hint Failed", Toast.LENGTH_LONG).show();
                                    m_game.usePoint(-1);
                                    m_point_type = -1;
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton("NO",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_game.usePoint(-1);
                        m_point_type = -1;
                    }
                });
                // Back or a tap outside counts as NO.
                builder.setOnCancelListener(dialog -> { m_game.usePoint(-1); m_point_type = -1; });
                builder.show();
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
                // The room-closed dialog offers only OK, which leaves through onBackPressed; in
                // multiplayer, that starts MainActivity in a cleared task.
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameDecodeActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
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
        if(m_game.m_isMulti==true) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    private void showKeyboard() {
        // A new answer dialog is built on every call, and m_textDialog always refers to the latest
        // one. Send dismisses it first, then passes the text to checkAns.
        TextDialog textDialog = new TextDialog(this);
        textDialog.setHint("พิมพ์คำตอบ");
        textDialog.setTextEventListener(new TextDialog.TextEventListener() {
            @Override
            public void onCloseClick() {
                m_textDialog.dismiss();
            }

            @Override
            public void onSendClick(String text) {
                m_textDialog.dismiss();
                m_game.checkAns(text);
            }
        });

        // show returns the dialog it displayed, and it is stored before any button can be pressed,
        // so the listener above finds it set.
        m_textDialog = new AlertDialog.Builder(this)
                .setView(textDialog)
                .show();
    }

    /**
     * Rebinds the six video tiles and six name labels to TokClient's current user list, where
     * label i belongs to user i. With 3 users, labels 0 to 2 show names and labels 3 to 5 are
     * hidden and emptied; users beyond the sixth get no label.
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
        // The containers are passed in order, img0 to img5.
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
        // initInstance always installs the signaling listener, so it is always cleared.
        TokClient.getInstance().setListener(null);
    }


    /**
     * Runs after the page request. It downloads the first image only when the page names one and
     * has no bitmap yet, chaining to Img0EventListener; otherwise it forwards straight to the
     * wrapped listener, and a null wrapped listener is skipped.
     */
    class PageEventListener implements RMApi.RMEventEventListener
    {
        private RMGamePage gamePage;
        private RMApi.RMEventEventListener event;

        PageEventListener(RMGamePage page, RMApi.RMEventEventListener e) {
            gamePage = page;
            event = e;
        }

        @Override
        public void ReceiveFinish(RMApi.RMEvent e) {
            // An empty firstImage means there is no image, and an existing firstBmp skips the
            // download on later requests for the same page object.
            if(gamePage.firstImage.isEmpty()==false && gamePage.firstBmp==null){
                RMApi.GetApi().downloads(gamePage.firstImage, new Img0EventListener(gamePage, event));
            }
            else if(event!=null) {
                event.ReceiveFinish(e);
            }
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent e) {
            if(event!=null)
                event.ReceiveFailed(e);
        }
    }

    /**
     * Stores a downloaded bitmap on the page before forwarding, so the game finds firstBmp set
     * when ReceiveFinish reaches it. A finish that carries no bitmap is still forwarded as a
     * finish.
     */
    class Img0EventListener implements RMApi.RMEventEventListener
    {
        private RMGamePage gamePage;
        private RMApi.RMEventEventListener event;

        Img0EventListener(RMGamePage page, RMApi.RMEventEventListener e) {
            gamePage = page;
            event = e;
        }

        @Override
        public void ReceiveFinish(RMApi.RMEvent e) {
            if(e.m_response!=null && e.m_response.bitmap!=null)
                gamePage.firstBmp = e.m_response.bitmap;

            if(event!=null)
                event.ReceiveFinish(e);
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent e) {
            if(event!=null)
                event.ReceiveFailed(e);
        }
    }
}
