/*
 * Runs one image-comparison game screen around the GameImgDiffView found in the layout, in single
 * or multi-player mode as set by the "is_multi" extra. When the view asks for a round, the page
 * data and then its two images are fetched in a chain of listeners, and only after the last step
 * does the game start, directly or through a room message. Point requests from the view go through
 * a confirm dialog and a server call, with m_point_type blocking a second request until each path
 * resets it to -1. In multi mode TokClient room events are relayed to the view, and the player
 * video and name slots follow the activity's resume and pause.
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

public class GameImgDiffActivity extends AppCompatActivity {

    /**
     * Assigned in initInstance during onCreate; onBackPressed, onResume and onPause all read
     * m_isMulti from it, so they rely on onCreate having run.
     */
    GameImgDiffView m_game;
    /**
     * -1 means no point request is pending; otherwise it holds the point_type being handled, so
     * the success callback can pass it to usePoint. Every dialog and server outcome resets it to
     * -1.
     */
    private int m_point_type = -1;

    /**
     * First link of the load chain: after the page data arrives, it downloads firstImage if it is
     * named and not yet loaded, or else hands the result to the wrapped listener. Any failure goes
     * straight to the wrapped ReceiveFailed.
     */
    class PageEventListener implements RMApi.RMEventEventListener {
        private RMGamePage gamePage;
        private RMApi.RMEventEventListener event;
        PageEventListener(RMGamePage gamePage, RMApi.RMEventEventListener event) {
            this.gamePage = gamePage;
            this.event = event;
        }

        @Override
        public void ReceiveFinish(RMApi.RMEvent rmEvent) {
            // When firstImage is empty or firstBmp is already set, the chain ends here and the
            // second image is not requested on this path.
            if (!gamePage.firstImage.isEmpty() && gamePage.firstBmp == null) {
                RMApi.GetApi().downloads(gamePage.firstImage, new Img0EventListener(gamePage, event));
            } else {
                if (event != null)
                    event.ReceiveFinish(rmEvent);
            }
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent rmEvent) {
            if (event != null)
                event.ReceiveFailed(rmEvent);
        }
    }
    /**
     * Second link: keeps the downloaded bitmap as firstBmp, then applies the same test to the
     * second image.
     */
    class Img0EventListener implements RMApi.RMEventEventListener {
        private RMGamePage gamePage;
        private RMApi.RMEventEventListener event;
        Img0EventListener(RMGamePage gamePage, RMApi.RMEventEventListener event) {
            this.gamePage = gamePage;
            this.event = event;
        }

        @Override
        public void ReceiveFinish(RMApi.RMEvent rmEvent) {
            // A response without a bitmap leaves firstBmp as it was, and the chain still carries
            // on.
            if (rmEvent.m_response != null && rmEvent.m_response.bitmap != null)
                gamePage.firstBmp = rmEvent.m_response.bitmap;

            if (!gamePage.secondImage.isEmpty() && gamePage.secondBmp == null) {
                RMApi.GetApi().downloads(gamePage.secondImage, new Img1EventListener(gamePage, event));
            } else {
                if (event != null)
                    event.ReceiveFinish(rmEvent);
            }
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent rmEvent) {
            if (event != null)
                event.ReceiveFailed(rmEvent);
        }
    }
    /**
     * Last link: keeps the bitmap as secondBmp and then always forwards to the wrapped listener.
     */
    class Img1EventListener implements RMApi.RMEventEventListener {
        private RMGamePage gamePage;
        private RMApi.RMEventEventListener event;
        Img1EventListener(RMGamePage gamePage, RMApi.RMEventEventListener event) {
            this.gamePage = gamePage;
            this.event = event;
        }

        @Override
        public void ReceiveFinish(RMApi.RMEvent rmEvent) {
            if (rmEvent.m_response != null && rmEvent.m_response.bitmap != null)
                gamePage.secondBmp = rmEvent.m_response.bitmap;

            if (event != null)
                event.ReceiveFinish(rmEvent);
        }

        @Override
        public void ReceiveFailed(RMApi.RMEvent rmEvent) {
            if (event != null)
                event.ReceiveFailed(rmEvent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_imgdiff);

        initInstance();
    }

    private void initInstance() {
        final boolean is_multi = getIntent().getBooleanExtra("is_multi", false);

        LinearLayout layout1 = findViewById(R.id.layout1);
        // INVISIBLE rather than GONE keeps the player strip's space in single mode, so the layout
        // does not shift.
        layout1.setVisibility(is_multi ? View.VISIBLE : View.INVISIBLE);

        ImageButton btn_back = findViewById(R.id.btn_back);
        m_game = findViewById(R.id.game);
        m_game.m_isMulti = is_multi;
        m_game.setGameListener(new GameImgDiffView.GameListener() {
            @Override
            public void onEndGame(int m_score) {
                // Picks the end screen by mode (GameEnd0Activity for multi, GameEnd2Activity for
                // single); both get the score, game_id 2 and the mode. This activity is not
                // finished here.
                m_game.destroy();
                if (m_game.m_isMulti) {
                    Intent it = new Intent(GameImgDiffActivity.this, GameEnd0Activity.class);
                    it.putExtra("score", m_score);
                    it.putExtra("game_id", 2);
                    it.putExtra("is_multi", m_game.m_isMulti);
                    GameImgDiffActivity.this.startActivity(it);
                } else {
                    Intent it = new Intent(GameImgDiffActivity.this, GameEnd2Activity.class);
                    it.putExtra("score", m_score);
                    it.putExtra("game_id", 2);
                    it.putExtra("is_multi", m_game.m_isMulti);
                    GameImgDiffActivity.this.startActivity(it);
                }
                m_game.destroy();
            }

            @Override
            public void onReqImage(int round) {
                // The round number indexes the page list of the session's current game module, so
                // it must lie within that list.
                RMGameSession session = RMApi.GetApi().m_gameSession;
                RMGameModule module = RMApi.GetApi().m_gameTypes.get(session.game_index).gameModules.get(session.game_module_index);
                // The same page object is passed in, so the listener chain fills its bitmaps in
                // place. When it is done, multi mode sends "ready2start2" and waits for the room
                // instead of starting; single mode starts at once. A failed fetch leaves the
                // screen the same way as the back button.
                RMApi.GetApi().get_game_pages(session.game_index, module.gamePages.get(round).id, new PageEventListener(module.gamePages.get(round),  new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent rmEvent) {
                        if (m_game.m_isMulti) {
                            TokClient.getInstance().sendJSONObj("ready2start2", -1, null);
                        } else {
                            m_game.startGame();
                        }
                    }
                    @Override
                    public void ReceiveFailed(RMApi.RMEvent rmEvent) {
                        onBackPressed();
                    }
                }));
            }

            @Override
            public void onReqUsePoint(int points, int point_type) {
                // Drops a new request while one is pending, so only one confirm dialog is shown at
                // a time.
                if (m_point_type != -1) return;
                m_point_type = point_type;

                final int cost = points;
                AlertDialog.Builder builder = new AlertDialog.Builder(GameImgDiffActivity.this);
                builder.setTitle("Alert");
                // Any point_type other than 1 gets the second message.
                if (point_type == 1) //hint
                    builder.setMessage("คุณต้องการใช้ " + cost + " คะแนน เพื่อใช้คำใบ้หรือไม่");
                else
                    builder.setMessage("คุณต้องการใช้ " + cost + " คะแนน เพื่อข้ามหรือไม่");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks the cached balance before calling the server; when it is too low,
                        // a notice is shown and the game gets -1, as for a refusal.
                        if (RMApi.GetApi().m_user.point < cost) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(GameImgDiffActivity.this);
                            builder.setTitle("Alert");
                            builder.setMessage("คุณมีคะแนนไม่เพียงพอ");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    m_game.usePoint(-1);
                                    m_point_type = -1;
                                }
                            });
                            // Back or a tap outside counts as OK.
                            builder.setOnCancelListener(d -> { m_game.usePoint(-1); m_point_type = -1; });
                            builder.show();
                        } else {
                            // Sends the cost as a negative amount. Only when the server succeeds
                            // is the cached balance reduced and the stored point_type passed to
                            // the game.
                            RMApi.GetApi().post_points(-cost, "hint", "use hint", new RMApi.RMEventEventListener() {
                                @Override
                                public void ReceiveFinish(RMApi.RMEvent rmEvent) {
                                    RMApi.GetApi().m_user.point -= cost;
                                    // m_point_type still holds the requested type here, because
                                    // new requests were blocked while the call was running.
                                    m_game.usePoint(m_point_type);
                                    m_point_type = -1;
                                }

                                @Override
                                public void ReceiveFailed(RMApi.RMEvent rmEvent) {
                                    // Shows the server's message when a response came back,
                                    // otherwise a plain failure text.
                                    if (rmEvent.m_response != null)
                                        Toast.makeText(getApplication(), "Hint Failed: " + rmEvent.m_response.message, Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(getApplication(), "Hint Failed", Toast.LENGTH_LONG).show();
                                    m_game.usePoint(-1);
                                    m_point_type = -1;
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_game.usePoint(-1);
                        m_point_type = -1;
                    }
                });
                // Back or a tap outside counts as NO.
                builder.setOnCancelListener(dialog -> { m_game.usePoint(-1); m_point_type = -1; });
                builder.show();
            }
        });
        m_game.init();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same exit path as the system back key.
                onBackPressed();
            }
        });

        // Each callback that touches views posts its work with runOnUiThread, so the views are
        // changed on the main thread.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onHostDisconnect() {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameImgDiffActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("ห้องปิดแล้ว");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the room ends this screen through onBackPressed, which in
                            // multi mode returns to MainActivity.
                            onBackPressed();
                        }
                    });
                    builder.show();
                });
            }

            @Override
            public void onConnectFailed() {
            }

            @Override
            public void onUpdateUser() {
                runOnUiThread(() -> updateGUI());
            }

            @Override
            public void onUpdateMessage(String type, JSONObject object) {
                // Room messages are handed to the game view unchanged, together with their type.
                runOnUiThread(() -> m_game.onUpdateMessage(type, object));
            }
        });
        // "ready2start" is sent in single mode as well, once the listener is set, so a reply that
        // comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);

    }

    @Override
    public void onBackPressed() {
        // In multi mode it clears the task and starts MainActivity as the new root, so the end and
        // game screens are not left on the stack; single mode only finishes this activity.
        m_game.destroy();
        if (m_game.m_isMulti) {
            Intent it = new Intent(this, MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        } else {
            finish();
        }
    }

    /**
     * Redraws the game, gives TokClient the six video slots img0 to img5, then shows a name label
     * for each of the first six users. For example, with 3 users, labels 0 to 2 show names and
     * labels 3 to 5 are blank and invisible; users past the sixth get no label.
     */
    final void updateGUI() {
        m_game.invalidate();
        ArrayList<RelativeLayout> view_containers = new ArrayList<>();
        view_containers.add(findViewById(R.id.img0));
        view_containers.add(findViewById(R.id.img1));
        view_containers.add(findViewById(R.id.img2));
        view_containers.add(findViewById(R.id.img3));
        view_containers.add(findViewById(R.id.img4));
        view_containers.add(findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(view_containers);

        TextView text_player0 = findViewById(R.id.text_player0);
        TextView text_player1 = findViewById(R.id.text_player1);
        TextView text_player2 = findViewById(R.id.text_player2);
        TextView text_player3 = findViewById(R.id.text_player3);
        TextView text_player4 = findViewById(R.id.text_player4);
        TextView text_player5 = findViewById(R.id.text_player5);

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        int size = users.size();

        text_player0.setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
        text_player1.setVisibility(size > 1 ? View.VISIBLE : View.INVISIBLE);
        text_player2.setVisibility(size > 2 ? View.VISIBLE : View.INVISIBLE);
        text_player3.setVisibility(size > 3 ? View.VISIBLE : View.INVISIBLE);
        text_player4.setVisibility(size > 4 ? View.VISIBLE : View.INVISIBLE);
        text_player5.setVisibility(size > 5 ? View.VISIBLE : View.INVISIBLE);

        text_player0.setText(size > 0 ? users.get(0).username : "");
        text_player1.setText(size > 1 ? users.get(1).username : "");
        text_player2.setText(size > 2 ? users.get(2).username : "");
        text_player3.setText(size > 3 ? users.get(3).username : "");
        text_player4.setText(size > 4 ? users.get(4).username : "");
        text_player5.setText(size > 5 ? users.get(5).username : "");

        // Moves each label to the top of its parent's child order, so it is drawn over any video
        // view placed in the same container.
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
        // Only multi mode has streams: it resumes audio and video and rebinds the slots each time
        // the screen comes back.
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
            // An empty list detaches the video views from their slots while the screen is hidden,
            // and the subscriptions stop until onResume.
            ArrayList<RelativeLayout> view_containers = new ArrayList<>();
            TokClient.getInstance().updateViewContainer(view_containers);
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
        // Removes the listener, set in both modes, so room callbacks no longer reach this
        // destroyed activity.
        TokClient.getInstance().setListener(null);
    }
}
