/*
 * Runs the trap game screen. The number of teeth comes from the session's game module index, the
 * GameTrapView is started, and TokClient signaling events reach the view and the player labels on
 * the UI thread. When a game ends, the score goes to one of two result screens depending on the
 * mode. In multi-player, video and audio subscriptions follow onResume and onPause, and onDestroy
 * clears the signaling listener in both modes.
 */
package com.minenex.rockmountain;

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

import android.content.DialogInterface;

public class GameTrapActivity extends AppCompatActivity {

    /**
     * Game view from the layout. Its m_isMulti flag, set once during setup, decides the result
     * screen, back navigation and media handling.
     */
    GameTrapView m_game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_game_trap);

		initInstance();
	}

	private void initInstance() {
		Intent intent = getIntent();
		// Defaults to single-player when the extra is absent.
		final boolean is_multi = intent.getBooleanExtra("is_multi", false);

		// Indexes 0 to 3 give 6, 8, 10 and 12 teeth, so index 2 gives 10. Any other index keeps
		// the default of 6.
		int game_module_index = RMApi.GetApi().m_gameSession.game_module_index;

		int teethCount = 6;
		switch (game_module_index) {
			case 0:
				teethCount = 6; break;
			case 1:
				teethCount = 8; break;
			case 2:
				teethCount = 10; break;
			case 3:
				teethCount = 12; break;
		}

		LinearLayout layout1 = this.findViewById(R.id.layout1);
        layout1.setVisibility(is_multi ? View.VISIBLE : View.INVISIBLE);

		ImageButton btn_back = this.findViewById(R.id.btn_back);

		m_game = this.findViewById(R.id.game);
        m_game.m_isMulti = is_multi;
        // Both the mode and the teeth count are assigned before the view's init call below.
        m_game.m_teethCount = teethCount;
        m_game.setGameListener(new GameTrapView.GameListener() {
            @Override
            public void onEndGame(int score) {
                m_game.destroy();
                if(m_game.m_isMulti) {
                    Intent intent = new Intent(GameTrapActivity.this, GameEnd0Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 7);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GameTrapActivity.this, GameEnd2Activity.class);
                    intent.putExtra("score", score);
                    intent.putExtra("game_id", 7);
                    intent.putExtra("is_multi", m_game.m_isMulti);
                    startActivity(intent);
                }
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
				GameTrapActivity.this.runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(GameTrapActivity.this);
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
				GameTrapActivity.this.runOnUiThread(() -> updateGUI());
            }
            @Override
            public void onUpdateMessage(final String type, final JSONObject obj) {
				GameTrapActivity.this.runOnUiThread(() -> m_game.onUpdateMessage(type, obj));
            }
        });
        // Sent even in single player, once the listener above is registered.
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
            Intent intent = new Intent(GameTrapActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Redraws the view, hands TokClient the six img containers in slot order, and shows the first
     * six usernames by index. With two users, labels 0 and 1 show names and labels 2 to 5 are
     * blanked and hidden.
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

		// Each label is moved last in its parent's drawing order, so it draws above the other
		// children.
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

        // Subscriptions and the player area are restored each time the screen comes back in
        // multi-player.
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
