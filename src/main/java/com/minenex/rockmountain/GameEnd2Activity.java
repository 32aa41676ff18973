/*
 * Shows the local player's name, picture and final score once a round ends. Name and picture come
 * from the logged-in user held by RMApi, and the score comes from the intent's "score" extra.
 * onResume attaches a TokClient listener and audio subscription, and onPause detaches them. A
 * "playagain" signal or the host's button press opens Game4Activity.
 */
package com.minenex.rockmountain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

public class GameEnd2Activity extends AppCompatActivity
{
	private int m_game_id = 0;
	private boolean m_isMulti = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end2);

		this.initInstance();
	}
	
	private void initInstance()
	{
		Intent i = this.getIntent();
		int score = i.getIntExtra("score", 0);
		this.m_game_id = i.getIntExtra("game_id",0);
		this.m_isMulti = i.getBooleanExtra("is_multi",false);
		TextView t = this.findViewById(R.id.txt_name);
		t.setText( RMApi.GetApi().m_user.username );
		// Without a bitmap the ImageView keeps whatever image the layout gives it.
		if( RMApi.GetApi().m_user.m_img != null ){
			ImageView img = this.findViewById(R.id.imageView1);
			img.setImageBitmap( RMApi.GetApi().m_user.m_img );
		}
		Button b = this.findViewById(R.id.btn_main);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Intent i = new Intent(GameEnd2Activity.this,MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});
		b = this.findViewById(R.id.btn_playagain);
		// Non-hosts get a disabled button in multiplayer; in single play the button stays enabled
		// and only finishes this screen.
		if( this.m_isMulti )b.setEnabled( TokClient.getInstance().mIsHost );
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if( GameEnd2Activity.this.m_isMulti ) {
					TokClient.getInstance().sendJSONObj("playagain", 0, null);
					playAgain();
				}else {
					GameEnd2Activity.this.finish();
				}
			}
		});
		t = this.findViewById(R.id.txt_score);
		// Concatenating with an empty string turns the int score into text; passing the int
		// straight to setText would make it be read as a string resource id.
		t.setText(""+score);
	}

	final void playAgain()
	{
		Intent i = new Intent(this,Game4Activity.class);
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
				// The dialog is built inside runOnUiThread because views and dialogs must be
				// touched from the main thread.
				runOnUiThread(()->{
					AlertDialog.Builder builder = new AlertDialog.Builder(GameEnd2Activity.this);
					builder.setTitle("Alert");
					builder.setMessage("ห้องปิดแล้ว");
					builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK reuses onBackPressed, which in multiplayer restarts the task at
							// MainActivity.
							GameEnd2Activity.this.onBackPressed();
						}
					});
					builder.show();
				});
			}

			@Override
			public void onConnectFailed() {}

			@Override
			public void onUpdateMessage(String key,JSONObject obj)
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
		TokClient.getInstance().setListener(null);
	}
	
}
