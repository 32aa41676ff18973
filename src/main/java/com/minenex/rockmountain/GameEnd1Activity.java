/*
 * Lists the name, score and picture of each user connected through TokClient, under a header row.
 * initInstance reads the multiplayer flag from the intent, wires the main-menu and play-again
 * buttons, and copies the current users into m_gameScoreList for GameScoreAdapter. onResume
 * installs a TokClient listener and audio subscription that onPause removes again. A "playagain"
 * signal opens Game4Activity through playAgain, and a host disconnect shows a dialog whose OK goes
 * through onBackPressed.
 */
package com.minenex.rockmountain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.GameScore;
import com.minenex.rockmountain.tok.TokClient;
import com.minenex.rockmountain.tok.TokClient.TUser;

import org.json.JSONObject;

import java.util.ArrayList;

public class GameEnd1Activity extends AppCompatActivity
{
	private int m_game_id = 0;
	private boolean m_isMulti = false;
	private ArrayList<GameScore> m_gameScoreList = new ArrayList<GameScore>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end1);

		this.initInstance();
	}
	
	private void initInstance()
	{
		Intent i = this.getIntent();
		this.m_game_id = i.getIntExtra("game_id",0);
		this.m_isMulti = i.getBooleanExtra("is_multi",false);
		Button b = this.findViewById(R.id.btn_main);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Intent i = new Intent(GameEnd1Activity.this,MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});
		b = this.findViewById(R.id.btn_playagain);
		if( this.m_isMulti )b.setEnabled( TokClient.getInstance().mIsHost );
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if( GameEnd1Activity.this.m_isMulti ) {
					TokClient.getInstance().sendJSONObj("playagain", 0, null);
					playAgain();
				}else {
					GameEnd1Activity.this.finish();
				}
			}
		});
		this.listView = this.findViewById(R.id.listView);
		View lyHeader = this.getLayoutInflater().inflate(R.layout.header_gamescore, null);
		// The list is a snapshot taken once at creation; onUpdateUser below does nothing, so later
		// joins, leaves or score changes do not show here.
		ArrayList<TUser> users = TokClient.getInstance().mUsers;
		for(TUser u : users ) {
			m_gameScoreList.add( new GameScore(u.username, u.score,u.m_img) );
		}
		// The header is added before setAdapter, so it is row 0, and ListView item click positions
		// are shifted by one against m_gameScoreList.
		this.listView.addHeaderView(lyHeader);
		this.adapter = new GameScoreAdapter();
		this.adapter.setData(m_gameScoreList);
		this.listView.setAdapter( this.adapter );
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {

			}
		});
	}
	final void playAgain()
	{
		Intent i = new Intent(this,Game4Activity.class);
		// If Game4Activity is already in the task, this screen is cleared from above it and that
		// instance receives the intent instead of a new one being created.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(i);
	}
	
	@Override
	public void onBackPressed()
	{
		// In multiplayer, Back leaves the room flow entirely by restarting the task at
		// MainActivity; in single play it only finishes and returns to the previous screen.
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
					AlertDialog.Builder builder = new AlertDialog.Builder(GameEnd1Activity.this);
					builder.setTitle("Alert");
					builder.setMessage("ห้องปิดแล้ว");
					builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameEnd1Activity.this.onBackPressed();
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
		// Clearing the listener stops this paused screen from reacting to signals meant for
		// whichever screen resumes next.
		TokClient.getInstance().setListener(null);
	}
	private ListView listView;
	private GameScoreAdapter adapter;
}
