/*
 * Room screen for online play of one game: the host creates a game session through RMApi and the
 * others type a room code. Both paths go on to Game3Activity with game_id and an is_host flag. The
 * join path only stores the code in RMApi.m_gameSession and sends no request here. As on the other
 * game screens, the notification listener is held only while resumed, and at most one
 * NotificationDialog shows at a time.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

public class Game2Activity extends AppCompatActivity {

    private ProgressDialog m_dialog;
    private AlertDialog m_notiDialog = null;
    private int m_game_id = 0;
    private AlertDialog m_alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game2);

        initInstance();
    }

    private void initInstance() {

        // game_id defaults to 0, and outside 0 to 8 the icon lookup throws.
        m_game_id = getIntent().getIntExtra("game_id", 0);
        // Same order as the icon array in Game1Activity, which passes the id on.
        int icons[] = {R.drawable.ic_game_draw, R.drawable.ic_game_bottle, R.drawable.ic_game_imgdiff,
                R.drawable.ic_game_decode, R.drawable.ic_game_cap, R.drawable.ic_game_hint,
                R.drawable.ic_game_try, R.drawable.ic_game_trap, R.drawable.ic_game_swindle};
        ImageView imageViewIcon = findViewById(R.id.imageView1);
        imageViewIcon.setImageResource(icons[m_game_id]);

        ImageButton buttonBack = findViewById(R.id.btn_back);
        Button buttonCreateRoom = findViewById(R.id.btn_createroom);
        Button buttonJoinRoom = findViewById(R.id.btn_joinroom);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonCreateRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so it stays until one of the callbacks dismisses
                // it.
                m_dialog = ProgressDialog.show(Game2Activity.this, "Loading", "กำลังโหลด...");
                m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                // No session data goes into the intent; only game_id and is_host are passed.
                RMApi.GetApi().post_game_sessions(new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent event) {
                        m_dialog.dismiss();

                        Intent i = new Intent(Game2Activity.this, Game3Activity.class);
                        i.putExtra("game_id", m_game_id);
                        // is_host true tells Game3Activity that this device created the session.
                        i.putExtra("is_host", true);
                        startActivity(i);
                    }

                    @Override
                    public void ReceiveFailed(RMApi.RMEvent event) {
                        m_dialog.dismiss();

                        // The response message is added only when a response came back.
                        if(event.m_response != null) {
                            Toast.makeText(getApplication(), "Create Game Session Failed: " + event.m_response.message, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(getApplication(), "Create Game Session Failed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        buttonJoinRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextDialog textDialog = new TextDialog(Game2Activity.this);
                textDialog.setTextEventListener(new TextDialog.TextEventListener() {
                    @Override
                    public void onCloseClick() {
                        // Dismissed, since a new dialog is built on each click of the join
                        // button.
                        m_alertDialog.dismiss();
                    }

                    @Override
                    public void onSendClick(String str) {
                        // The dialog closes before the code is stored and the next screen starts.
                        m_alertDialog.dismiss();

                        // The typed string is stored as it is, with no check here, so an empty
                        // code also goes through to Game3Activity.
                        RMApi.GetApi().m_gameSession.code = str;

                        Intent i = new Intent(Game2Activity.this, Game3Activity.class);
                        i.putExtra("game_id", m_game_id);
                        // is_host false marks a join, and the code travels through RMApi, not the
                        // intent.
                        i.putExtra("is_host", false);
                        startActivity(i);
                    }
                });
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Game2Activity.this);

                // Builder.show creates and shows the dialog and returns it, so m_alertDialog
                // refers to the visible one for the callbacks above.
                m_alertDialog = alertDialog.setView(textDialog).show();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on each resume, including a return from Game3Activity.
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

        // Pending notifications are shown once the listener is in place.
        if(RMApi.GetApi().getNotificationSize() > 0)
            showNotificationDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The listener is released on pause so callbacks do not reach this paused screen.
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
                // m_notiDialog still holds this dialog, since it is reset only here or on cancel.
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
