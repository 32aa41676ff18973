/*
 * Detail screen for one game, chosen by the game_id extra, offering online play through
 * Game2Activity, an offline mode and a rules dialog. Offline play opens GameBottleActivity for
 * game 1. For other games it loads game types from RMApi when the type's id is not negative, and
 * opens GameCatActivity once the load finishes. Game 8 has no offline button. As on the list
 * screen, it holds the RMApi notification listener only while resumed and shows one
 * NotificationDialog at a time.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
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

public class Game1Activity extends AppCompatActivity {

    private ProgressDialog m_dialog;
    private AlertDialog m_notiDialog = null;
    private int m_game_id = 0;
    private AlertDialog m_gameRuleDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game1);

        initInstance();
    }

    private void initInstance() {

        // game_id defaults to 0 when absent, and it must be 0 to 8 or the icon lookup below throws
        // ArrayIndexOutOfBoundsException.
        m_game_id = getIntent().getIntExtra("game_id", 0);

        // The array is indexed by game_id, the same index used in m_gameTypes below, so both must
        // list games in the same order.
        int icons[] = {R.drawable.ic_game_draw, R.drawable.ic_game_bottle, R.drawable.ic_game_imgdiff,
                R.drawable.ic_game_decode, R.drawable.ic_game_cap, R.drawable.ic_game_hint,
                R.drawable.ic_game_try, R.drawable.ic_game_trap, R.drawable.ic_game_swindle};
        ImageView imageViewIcon = findViewById(R.id.imageView1);
        imageViewIcon.setImageResource(icons[m_game_id]);
        ImageButton buttonBack = findViewById(R.id.btn_back);
        Button buttonOnline = findViewById(R.id.btn_online);
        Button buttonOffline = findViewById(R.id.btn_offline);
        Button buttonRule = findViewById(R.id.btn_rule);

        // Game 8 hides the offline button but keeps its space, and its click listener is not set
        // below.
        buttonOffline.setVisibility(m_game_id == 8 ? View.INVISIBLE : View.VISIBLE);

        // The underline flag is added to the existing paint flags rather than replacing them.
        buttonRule.setPaintFlags(buttonRule.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        buttonRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameRuleDialog ruleDialog = new GameRuleDialog(Game1Activity.this);
                ruleDialog.setGameId(m_game_id);
                ruleDialog.setGameRuleEventListener(new GameRuleDialog.GameRuleEventListener() {
                    @Override
                    public void onCloseClick() {
                        // Each click on the rule button builds a new one, so this one is
                        // dismissed.
                        m_gameRuleDialog.dismiss();
                    }
                });
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Game1Activity.this);
                m_gameRuleDialog = alertDialog.setView(ruleDialog).create();
                m_gameRuleDialog.show();
            }
        });


        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online play forwards the same game_id to Game2Activity, which uses it for its
                // own icon.
                Intent i = new Intent(Game1Activity.this, Game2Activity.class);
                i.putExtra("game_id", m_game_id);
                startActivity(i);
            }
        });

        if(m_game_id != 8) {
            buttonOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Game 1 opens its own offline screen with no load and no extras.
                    if (m_game_id == 1) {
                        Intent i = new Intent(Game1Activity.this, GameBottleActivity.class);
                        startActivity(i);
                    }else if (m_game_id == 8) {
                        Intent i = new Intent(Game1Activity.this, GameSwindleActivity.class);
                        startActivity(i);
                    }else{
                        // m_gameTypes is indexed by position here, while id is the value the
                        // request is made with. For example, game_id 3 reads element 3 and sends
                        // that element's id.
                        int id = RMApi.GetApi().m_gameTypes.get(m_game_id).id;

                        // A negative id skips the request and opens GameCatActivity straight away
                        // with the same game_id.
                        if (id >= 0) {
                            // ProgressDialog.show in this form is not cancelable, so it stays up
                            // until one of the callbacks below dismisses it.
                            m_dialog = ProgressDialog.show(Game1Activity.this, "Loading", "กำลังโหลด...");
                            // The window background is transparent, so only the dialog's own
                            // content is drawn.
                            m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                            RMApi.GetApi().get_game_types(id, new RMApi.RMEventEventListener() {
                                @Override
                                public void ReceiveFinish(RMApi.RMEvent event) {
                                    m_dialog.dismiss();

                                    Intent i = new Intent(Game1Activity.this, GameCatActivity.class);
                                    i.putExtra("game_id", m_game_id);
                                    startActivity(i);
                                }

                                @Override
                                public void ReceiveFailed(RMApi.RMEvent event) {
                                    m_dialog.dismiss();

                                    // The failure toast adds the response message only when a
                                    // response exists.
                                    if (event.m_response != null) {
                                        // The application context is used, so the toast does not
                                        // depend on this activity.
                                        Toast.makeText(getApplication(), "Cannot Load game_types: " + event.m_response.message, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplication(), "Cannot Load game_types", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            Intent i = new Intent(Game1Activity.this, GameCatActivity.class);
                            i.putExtra("game_id", m_game_id);
                            startActivity(i);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is called on each resume, also when coming back from the online or offline screens.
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

        // Shows notifications that queued while this screen was paused.
        if(RMApi.GetApi().getNotificationSize() > 0)
            showNotificationDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the shared listener so it stops calling this paused activity.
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
                // m_notiDialog is still the dialog built here, since it is reset only after
                // dismissal.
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
