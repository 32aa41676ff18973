/*
 * Runs the swindle card game screen. It reads the single- or multi-player flag from the launching
 * intent, connects the GameSwindleView to end-of-game and point-spend callbacks, and sends
 * TokClient signaling events on the UI thread to the view and the player labels. Spending points
 * goes through a confirmation dialog, a local balance check and an RMApi post, and m_point_type
 * ensures only one such request runs at a time. In multi-player, video and audio subscriptions
 * follow onResume and onPause, and onDestroy clears the signaling listener in both modes.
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
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;

public class GameSwindleActivity extends AppCompatActivity {

    /**
     * Point type of the spend request now in progress, or -1 when none. It is set before the
     * dialog shows and reset to -1 on every way out (NO, cancel, too few points, post success or
     * failure), so the next request can proceed.
     */
    private int m_point_type = -1;

    /**
     * Game view from the layout. Its m_isMulti flag, set once during setup, decides navigation and
     * media handling for the whole activity.
     */
    GameSwindleView m_game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_game_swindle);

		initInstance();
	}

	private void initInstance() {
		// Defaults to multi-player when the extra is absent.
		final boolean is_multi = getIntent().getBooleanExtra("is_multi", true);

		LinearLayout layout1 = this.findViewById(R.id.layout1);
		// INVISIBLE hides the layout in single-player but keeps its space in the parent.
		layout1.setVisibility(is_multi ? View.VISIBLE : View.INVISIBLE);

		ImageButton btn_back = this.findViewById(R.id.btn_back);

		m_game = this.findViewById(R.id.game);
		m_game.m_isMulti = is_multi;
		m_game.setGameListener(new GameSwindleView.GameListener() {
			@Override
			public void onEndGame(String loserName, String penalty) {
				// The view is torn down first. Only multi-player then opens the result screen,
				// passing the loser, the penalty and game id 8.
				m_game.destroy();
				if(m_game.m_isMulti) {
					Intent intent = new Intent(GameSwindleActivity.this, GameEnd3Activity.class);
					intent.putExtra("penalty", penalty);
					intent.putExtra("loser_name", loserName);
					intent.putExtra("game_id", 8);
					intent.putExtra("is_multi", m_game.m_isMulti);
					startActivity(intent);
				}
			}
			@Override
			public void onReqUsePoint(final int point, int point_type) {

				// A second request while one is pending is dropped, and the view gets no usePoint
				// call for it.
				if(m_point_type != -1) {
					return;
				}
				m_point_type = point_type;

				AlertDialog.Builder builder = new AlertDialog.Builder(GameSwindleActivity.this);
				builder.setTitle("Alert");
				builder.setMessage("คุณต้องการใช้ " + point + " คะแนน เพื่อเปลี่ยนการ์ดหรือไม่");
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The balance is checked against the cached user before any network call.
						// With 3 points and a cost of 5, the request ends in usePoint(-1) and
						// nothing is posted.
						if (RMApi.GetApi().m_user.point < point) {
							AlertDialog.Builder builder2 = new AlertDialog.Builder(GameSwindleActivity.this);
							builder2.setTitle("Alert");
							builder2.setMessage("คุณมีคะแนนไม่เพียงพอ");
							builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_game.usePoint(-1);
                                    m_point_type = -1;
								}
							});
							// Back or a tap outside counts as OK.
							builder2.setOnCancelListener(d -> { m_game.usePoint(-1); m_point_type = -1; });
							builder2.show();
							return;
						}

						// The cost is posted as a negative amount, so a cost of 5 sends -5.
						RMApi.GetApi().post_points(
								-point,
								"hint",
								"use hint",
								new RMApi.RMEventEventListener() {
									@Override
									public void ReceiveFinish(RMApi.RMEvent event) {
										// The cached balance is lowered only after the post
										// succeeds. usePoint receives the saved point type before
										// the guard is reset, because resetting first would pass
										// -1.
										RMApi.GetApi().m_user.point -= point;
										m_game.usePoint(m_point_type);
                                        m_point_type = -1;
									}
									@Override
									public void ReceiveFailed(RMApi.RMEvent event) {
                                        // The server's message is shown only when a response
                                        // object exists.
                                        if(event.m_response != null) {
                                            Toast.makeText(getApplication(), "Hint Failed: " + event.m_response.message, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplication(), "Hint Failed", Toast.LENGTH_LONG).show();
                                        }
                                        // -1 goes to the view on every path where no points are
                                        // spent.
                                        m_game.usePoint(-1);
                                        m_point_type = -1;
									}
								});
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
				onBackPressed();
			}
		});

        // Every callback that touches views is posted through runOnUiThread, so the view work runs
        // on the main thread.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onHostDisconnect() {
				GameSwindleActivity.this.runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(GameSwindleActivity.this);
					builder.setTitle("Alert");
					builder.setMessage("ห้องปิดแล้ว");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing goes through onBackPressed, so the view is destroyed and
							// multi-player returns to MainActivity.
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
            	GameSwindleActivity.this.runOnUiThread(() -> updateGUI());
			}
            @Override
            public void onUpdateMessage(final String type, final JSONObject obj) {
				GameSwindleActivity.this.runOnUiThread(() -> m_game.onUpdateMessage(type, obj));
            }
        });
        // Announced once the listener is set, so a reply that comes at once reaches this game.
        TokClient.getInstance().sendJSONObj("ready2start", -1, null);
	}

    /**
     * Destroys the game view. Multi-player then clears the task and starts over at MainActivity,
     * while single-player just finishes this activity.
     */
    @Override
    public void onBackPressed() {
        m_game.destroy();
        if(m_game.m_isMulti) {
            Intent intent = new Intent(GameSwindleActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Redraws the game view, hands TokClient the six img containers in slot order, and fills the
     * six name labels from the user list by index. With three users, labels 0 to 2 show names and
     * labels 3 to 5 are blanked and hidden. Users past the sixth get no label.
     */
    final void updateGUI() {

        m_game.invalidate();

		ArrayList<RelativeLayout> viewContainers = new ArrayList<>();
		viewContainers.add(this.findViewById(R.id.img0));
		viewContainers.add(this.findViewById(R.id.img1));
		viewContainers.add(this.findViewById(R.id.img2));
		viewContainers.add(this.findViewById(R.id.img3));
		viewContainers.add(this.findViewById(R.id.img4));
		viewContainers.add(this.findViewById(R.id.img5));
        TokClient.getInstance().updateViewContainer(viewContainers);

		TextView text_player0 = this.findViewById(R.id.text_player0);
		TextView text_player1 = this.findViewById(R.id.text_player1);
		TextView text_player2 = this.findViewById(R.id.text_player2);
		TextView text_player3 = this.findViewById(R.id.text_player3);
		TextView text_player4 = this.findViewById(R.id.text_player4);
		TextView text_player5 = this.findViewById(R.id.text_player5);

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

		// Raising each label puts it last in its parent's drawing order, so it draws above the
		// other children.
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

        // Each time the screen comes back in multi-player, subscriptions are turned on and the
        // player area is rebuilt.
        if(m_game.m_isMulti) {
            TokClient.getInstance().setSubscribeVideo(true);
            TokClient.getInstance().setSubscribeAudio(true);
            updateGUI();
        }
	}

    @Override
    protected void onPause() {
        super.onPause();

        if(m_game.m_isMulti) {
            // An empty list replaces the six containers that updateGUI handed over, before the
            // subscriptions are switched off.
            ArrayList<RelativeLayout> viewContainers = new ArrayList<>();
            TokClient.getInstance().updateViewContainer(viewContainers);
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
