/*
 * Shows a single final score at the end of a round and offers a way back to the main screen or
 * into another round. The score and multiplayer flag come from the launching intent in
 * initInstance. While the screen is in front, onResume installs a listener on the shared TokClient
 * and turns audio subscription on, and onPause removes both, so a paused screen does not react to
 * room signals. In multiplayer, the host's button press or a "playagain" signal from the room
 * leads to playAgain, which opens Game4Activity.
 */
package com.minenex.rockmountain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

public class GameEnd0Activity extends AppCompatActivity
{
	private int m_game_id = 0;
	private boolean m_isMulti = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end0);

		this.initInstance();
	}
	
	private void initInstance()
	{
		Intent i = this.getIntent();
		int score = i.getIntExtra("score", 0);
		this.m_game_id = i.getIntExtra("game_id",0);
		this.m_isMulti = i.getBooleanExtra("is_multi",false);
		Button b = this.findViewById(R.id.btn_main);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Intent i = new Intent(GameEnd0Activity.this,MainActivity.class);
				// NEW_TASK with CLEAR_TASK wipes the whole task and makes MainActivity its root,
				// so Back from the main screen cannot reach any game or result screen.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});
		b = this.findViewById(R.id.btn_playagain);
		// In multiplayer only the host may start the next round; other players wait for the
		// "playagain" signal handled in onUpdateMessage.
		if( this.m_isMulti )b.setEnabled( TokClient.getInstance().mIsHost );
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if( GameEnd0Activity.this.m_isMulti ) {
					// The room is signalled before this screen moves on, so the other players'
					// listeners can follow into the next round.
					TokClient.getInstance().sendJSONObj("playagain", 0, null);
					playAgain();
				}else {
					GameEnd0Activity.this.finish();
				}
			}
		});
		TextView t = this.findViewById(R.id.txt_score);
		t.setText(""+score);
	}
	final void playAgain()
	{
		Intent i = new Intent(this,Game4Activity.class);
		// With CLEAR_TOP and SINGLE_TOP, a Game4Activity already in the task gets this intent
		// through onNewIntent instead of being recreated, and the screens above it, this one
		// included, are closed.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(i);
	}
	
	@Override
	public void onBackPressed()
	{
		if( this.m_isMulti ) {
			Intent i = new Intent(this,MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(i);
		}else {
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		TokClient.getInstance().setSubscribeAudio( true );
		TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
			@Override
			public void onHostDisconnect()
			{
				runOnUiThread(()->{
					AlertDialog.Builder builder = new AlertDialog.Builder(GameEnd0Activity.this);
					builder.setTitle("Alert");
					builder.setMessage("ห้องปิดแล้ว");
					builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameEnd0Activity.this.onBackPressed();
						}
					});
					builder.show();
				});
			}

			@Override
			public void onConnectFailed() {}

			@Override
			public void onUpdateMessage(String key, JSONObject obj) {
				runOnUiThread(()->{
					if( key.equals("playagain") ) {
						playAgain();
					}
				});
			}

			@Override
			public void onUpdateUser() {}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		TokClient.getInstance().setSubscribeAudio( false );
		TokClient.getInstance().setListener(null);
	}
	
}
