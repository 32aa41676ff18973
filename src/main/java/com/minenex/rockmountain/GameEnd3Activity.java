/*
 * Names the loser of a round and shows that player's picture when a connected user has the same
 * username. The loser's name, game id and multiplayer flag come from the intent. In multiplayer
 * the play-again button signals the room, and for game id 1 it also sets RESULT_OK as this
 * screen's result before leaving. onResume installs a TokClient listener with audio subscription,
 * and onPause removes both. A "playagain" signal opens Game4Activity.
 */
package com.minenex.rockmountain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

public class GameEnd3Activity extends AppCompatActivity
{
	private int m_game_id = 0;
	private boolean m_isMulti = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end3);

		this.initInstance();
	}
	
	private void initInstance()
	{
		Intent i = this.getIntent();
		i.getStringExtra("penalty");
		this.m_game_id = i.getIntExtra("game_id",0);
		this.m_isMulti = i.getBooleanExtra("is_multi",false);
		String loser_name = i.getStringExtra("loser_name");
		Button b = this.findViewById(R.id.btn_main);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Intent i = new Intent(GameEnd3Activity.this,MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});
		ImageView img = this.findViewById(R.id.imageView1);
		// show the loser's picture if one of the connected users matches
		for(int j=0;j<TokClient.getInstance().mUsers.size();j++)
		{
			// Matching is by exact username and the first match wins; if none matches, or the
			// match has no bitmap, the layout's image is kept.
			if( TokClient.getInstance().mUsers.get(j).username.equals(loser_name) ) {
				if( TokClient.getInstance().mUsers.get(j).m_img!=null ) {
					img.setImageBitmap( TokClient.getInstance().mUsers.get(j).m_img );
				}
				break;
			}
		}
		b = this.findViewById(R.id.btn_playagain);
		if( this.m_isMulti )b.setEnabled( TokClient.getInstance().mIsHost );
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if( GameEnd3Activity.this.m_isMulti ) {
					// The signal is sent before the game-id check, so every multiplayer press
					// notifies the room whatever game this is.
					TokClient.getInstance().sendJSONObj("playagain", 0, null);
				}
				if( GameEnd3Activity.this.m_game_id == 1 ) {
					// Only game id 1 sets RESULT_OK; it is set before finish because the result is
					// delivered when the activity finishes.
					GameEnd3Activity.this.setResult( Activity.RESULT_OK );
					if( GameEnd3Activity.this.m_isMulti ) {
						playAgain();
					}else {
						GameEnd3Activity.this.finish();
					}
				}else {
					if( GameEnd3Activity.this.m_isMulti ) {
						playAgain();
					}else {
						GameEnd3Activity.this.finish();
					}
				}
			}
		});
		TextView t = this.findViewById(R.id.txt_name);
		t.setText(loser_name);
	}
	
	final void playAgain()
	{
		Intent i = new Intent(this,Game4Activity.class);
		// An existing Game4Activity in the task is brought back with this screen cleared from
		// above it, rather than a second instance being created.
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
					AlertDialog.Builder builder = new AlertDialog.Builder(GameEnd3Activity.this);
					builder.setTitle("Alert");
					builder.setMessage("ห้องปิดแล้ว");
					builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameEnd3Activity.this.onBackPressed();
						}
					});
					builder.show();
				});
			}

			@Override
			public void onConnectFailed() {}

			@Override
			public void onUpdateMessage(String key, JSONObject obj)
			{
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
		// Detaching here keeps this paused screen from opening Game4Activity on a signal after
		// another screen has taken over.
		TokClient.getInstance().setListener(null);
	}
	
}
