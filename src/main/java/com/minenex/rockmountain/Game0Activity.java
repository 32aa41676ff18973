/*
 * Lists the game types held in RMApi.m_gameTypes through a GameAdapter under a header row, and a
 * play click opens Game1Activity with that game_id. While resumed, the screen owns the shared
 * RMApi notification listener and releases it in onPause. It shows at most one NotificationDialog
 * at a time, tracked by m_notiDialog.
 */
package com.minenex.rockmountain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

public class Game0Activity extends AppCompatActivity {

    private ListView listView;
    private GameAdapter adapter;
    private AlertDialog m_notiDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game0);

        initInstance();
    }

    private void initInstance() {

        ImageButton buttonBack = findViewById(R.id.btn_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);

        // The header is inflated with a null parent, so layout params from the root of
        // header_game0 are not applied. addHeaderView also shifts list positions by one.
        View header = getLayoutInflater().inflate(R.layout.header_game0, null);
        listView.addHeaderView(header);

        adapter = new GameAdapter();
        adapter.setData(RMApi.GetApi().m_gameTypes);

        // The game_id passed on is whatever the adapter reports, and Game1Activity uses it as an
        // index into its icon array and into m_gameTypes.
        adapter.setGameEventListener(new GameAdapter.GameEventListener() {
            @Override
            public void onPlayClick(int game_id) {
                Intent i = new Intent(Game0Activity.this, Game1Activity.class);
                i.putExtra("game_id", game_id);
                startActivity(i);
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, including a return from later screens, before the listener is
        // registered.
        TokClient.getInstance().disconnectSession();
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
                showNotificationDialog();
            }

            @Override
            public void onFriendAvatarUpdate() {
            }

            @Override
            public void onVideoImageUpdate() {
            }
        });

        // Notifications that arrived while no listener was set are shown as soon as the screen
        // resumes.
        if(RMApi.GetApi().getNotificationSize() > 0)
            showNotificationDialog();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The listener is cleared on pause so a paused screen gets no callbacks, and the next
        // resumed screen sets its own.
        RMApi.GetApi().setNotificationListener(null);
    }

    private void showNotificationDialog() {

        // One notification dialog at a time; m_notiDialog is reset once it is closed.
        if(m_notiDialog != null)
            return;

        NotificationDialog notiDialog = new NotificationDialog(this);
        notiDialog.setNotificationEventListener(new NotificationDialog.NotificationEventListener() {
            @Override
            public void onCloseClick() {
                notiDialog.removeAllNotification();
                // m_notiDialog holds this same dialog, since it is assigned before show and reset
                // only when closed.
                m_notiDialog.dismiss();
                m_notiDialog = null;
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Back or a tap outside closes it as the close button does.
        alertDialog.setOnCancelListener(dialog -> {
            notiDialog.removeAllNotification();
            m_notiDialog = null;
        });
        m_notiDialog = alertDialog.setView(notiDialog).create();
        m_notiDialog.show();
    }
}
