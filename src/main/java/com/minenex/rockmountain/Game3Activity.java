/*
 * Runs a game lobby screen: it reads the game id and host flag from the launching intent, builds a
 * friend list whose header shows the room code, invite and search controls and six player slots,
 * then asks for internet, camera and microphone permissions before starting TokClient with the
 * session code. Listeners attached in onResume route TokClient user and message updates and RMApi
 * avatar updates through updateGUI on the UI thread. updateGUI refreshes the slots and the next
 * button, and opens Game4Activity when the host turns ready. The friends list, the loading dialog
 * and the last seen host-ready flag are shared between these callbacks and persist across them.
 */
package com.minenex.rockmountain;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMFriend;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class Game3Activity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks  {
    private static final String LOG_TAG = "RockMountain";
    /**
     * Request code given to the app settings dialog shown after a permanent denial, kept distinct
     * from the permission request code below.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    /**
     * Request code for the permission request; the same value in the annotation on
     * requestPermissions lets EasyPermissions rerun that method once every permission in the
     * request is granted.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    private GameFriendAdapter adapter;
    private ListView listView;
    private View headerView;
    /**
     * Game id from the launching intent, passed unchanged to Game4Activity from both the next
     * button and the host-ready check.
     */
    private int m_game_id = 0;
    /**
     * Read from the intent in initInstance and handed to TokClient.init, so it must be set before
     * requestPermissions runs.
     */
    private boolean m_isHost = false;
    /**
     * Host-ready flag from the previous updateGUI call, used to detect the false-to-true
     * transition so Game4Activity is not started on every update.
     */
    private boolean m_isHostReady = false;
    EditText text_search;
    /**
     * Backing list for the adapter; it holds either the user's friend list or the single search
     * result, and invite clicks index into it by position.
     */
    private ArrayList<RMFriend> friends = new ArrayList<>();
    /**
     * Loading dialog shown at the end of initInstance; set to null once dismissed, so later
     * dismiss checks skip it.
     */
    ProgressDialog m_dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The layout must be set before initInstance looks up its views.
        setContentView(R.layout.activity_game3);

        initInstance();
        // Runs after initInstance because TokClient.init reads m_isHost, which is only set from
        // the intent there.
        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(LOG_TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(LOG_TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Handle negative (denied) responses for the permission request

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setRationale(getString(R.string.rationale_ask_again))
                    .setPositiveButton("Settings")
                    .setNegativeButton("Cancel")
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }

    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = {INTERNET, CAMERA, RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            TokClient.getInstance().init(this, RMApi.GetApi().m_gameSession.code, m_isHost);
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.rationale_video_app),
                    RC_VIDEO_APP_PERM,
                    perms);
        }
    }

    /**
     * Wires every view on this screen: intent extras, back and next buttons, the list header with
     * room label, invite, search and find controls, and the friend adapter whose add-friend clicks
     * send a session invite.
     */
    private void initInstance() {

        Intent intent = getIntent();
        m_game_id = intent.getIntExtra("game_id", 0);
        m_isHost = intent.getBooleanExtra("is_host", false);

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_next = findViewById(R.id.btn_next);
        // Initial state only; updateGUI recomputes it from the host flag and the user count on
        // each refresh.
        btn_next.setEnabled(TokClient.getInstance().isConnect());
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Game3Activity.this, Game4Activity.class);
                intent.putExtra("game_id", m_game_id);
                startActivity(intent);

            }
        });

        listView = findViewById(R.id.listView);
        // The header is inflated separately and added to the list, so its child views are found
        // through headerView rather than the activity.
        headerView = getLayoutInflater().inflate(R.layout.header_gamefriend, null);

        TextView text_room = headerView.findViewById(R.id.text_room);

        text_room.setText("ห้อง "+RMApi.GetApi().m_gameSession.code);

        Button btn_invite = headerView.findViewById(R.id.btn_invite);

        btn_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a plain-text invite that contains the current user name and a link built
                // from the session code, through the system chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "RockParty");
                String message = RMApi.GetApi().m_user.username +" ได้ชวนคุณเล่นเกมส์ที่ Rock Party\n";
                message +="เข้าไปร่วมสนุกกันได้เลย\n";
                message += "https://invite-host.example/applink/"+RMApi.GetApi().m_gameSession.code+"\n";
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, "RockParty"));
            }
        });

        text_search = headerView.findViewById(R.id.text_search);
        text_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the keyboard's search action is consumed; other editor actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFriend(v.getText().toString());
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        ImageButton btn_find = headerView.findViewById(R.id.btn_find);
        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFriend(text_search.getText().toString());
                hideKeyboard();
            }
        });

        // The header must be added before setAdapter, which is the order the ListView header API
        // expects.
        listView.addHeaderView(headerView);

        this.adapter = new GameFriendAdapter();
        this.adapter.setGameFriendEventListener(new GameFriendAdapter.GameFriendEventListener() {
            @Override
            public void onAddFriendClick(int position) {

                // position indexes the shared friends list, so it refers to whatever the last
                // search or reset put there; on success the same share text as the invite button
                // is offered.
                RMApi.GetApi().post_game_session_invite(
                        RMApi.GetApi().m_gameSession.id, friends.get(position).id, new RMApi.RMEventEventListener() {
                            @Override
                            public void ReceiveFinish(RMApi.RMEvent rmEvent) {
                                Toast.makeText(getApplication(), "Invite Complete", Toast.LENGTH_LONG).show();


                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "RockParty");
                                String message = RMApi.GetApi().m_user.username +" ได้ชวนคุณเล่นเกมส์ที่ Rock Party\n";
                                message +="เข้าไปร่วมสนุกกันได้เลย\n";
                                message += "https://invite-host.example/applink/"+RMApi.GetApi().m_gameSession.code+"\n";
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(sendIntent, "RockParty"));
                            }

                            @Override
                            public void ReceiveFailed(RMApi.RMEvent rmEvent) {
                                // The failure toast includes the server message only when a
                                // response object came back.
                                if ( rmEvent.m_response != null )
                                    Toast.makeText(getApplication(), "Invite Failed: "+rmEvent.m_response.message, Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(getApplication(), "Invite Failed", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The dialog stays up until updateGUI sees TokClient connected or onConnectFailed
        // dismisses it.
        m_dialog = ProgressDialog.show(this, "Loading", "กำลังโหลด...");
        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * An empty keyword restores the user's own friend list synchronously; any other keyword runs a
     * server search and, on success, replaces the list with the single m_searchFriend entry, or on
     * failure empties it.
     */
    final void searchFriend(String keyword) {
        // Passing null would throw here, since isEmpty is called directly; callers pass EditText
        // contents, which are never null.
        if ( keyword.isEmpty() ) {
            friends.clear();
            friends.addAll(RMApi.GetApi().m_user.friends);
            adapter.setData(this.friends);
            adapter.notifyDataSetChanged();
        }
        else {
            RMApi.GetApi().get_users_search(keyword, new RMApi.RMEventEventListener() {
                @Override
                public void ReceiveFinish(RMApi.RMEvent rmEvent) {
                    friends.clear();
                    // The list always holds exactly one entry after a successful search, whatever
                    // the server matched.
                    friends.add(RMApi.GetApi().m_searchFriend);
                    adapter.setData(friends);
                    adapter.notifyDataSetChanged();

                }

                @Override
                public void ReceiveFailed(RMApi.RMEvent rmEvent) {
                    friends.clear();
                    adapter.setData(friends);
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Hides the soft keyboard after a search so the updated results are visible.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE );
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0 );
    }

    /**
     * Refreshes the friend list, the loading dialog, the next button, the host-ready check and the
     * six player slots from TokClient's current users, and must run on the UI thread because it
     * touches views.
     */
    final void updateGUI() {
        adapter.setData(friends);
        adapter.notifyDataSetChanged();

        ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;

        final int num = users.size();

        Button btn_next = findViewById(R.id.btn_next);

        // Dismissing here means the loading dialog closes on the first refresh after TokClient
        // reports a connection, including the refresh in onResume.
        if ( TokClient.getInstance().isConnect() && m_dialog != null ) {
            m_dialog.dismiss();
            m_dialog = null;
        }

        // Enabled only for the host once at least two users are present; for example, a host alone
        // with num equal to 1 sees it disabled.
        btn_next.setEnabled(TokClient.getInstance().mIsHost && num > 1);

        // Stays false when no user has the host flag, so a lobby without a host never triggers the
        // launch below.
        boolean ready = false;

        // only the first host in the list decides whether the game starts
        for (int i=0; i < users.size(); i++) {

            if ( users.get(i).ishost ) {

                if ( users.get(i).isready != 0 ) {
                    ready = true;
                }
                break;
            }
        }

        // Game4Activity starts once each time that host turns ready, not again on later updates.
        if ( ready && !m_isHostReady ) {
            Intent intent = new Intent(this, Game4Activity.class);
            intent.putExtra("game_id", m_game_id);
            startActivity(intent);
        }
        // Stored after the check so the next update compares against this one.
        m_isHostReady = ready;


        ImageView img_player0 = headerView.findViewById(R.id.img_player0);
        ImageView img_player1 = headerView.findViewById(R.id.img_player1);
        ImageView img_player2 = headerView.findViewById(R.id.img_player2);

        ImageView img_player3 = headerView.findViewById(R.id.img_player3);
        ImageView img_player4 = headerView.findViewById(R.id.img_player4);
        ImageView img_player5 = headerView.findViewById(R.id.img_player5);

        TextView text_player0 = headerView.findViewById(R.id.text_player0);
        TextView text_player1 = headerView.findViewById(R.id.text_player1);
        TextView text_player2 = headerView.findViewById(R.id.text_player2);

        TextView text_player3 = headerView.findViewById(R.id.text_player3);
        TextView text_player4 = headerView.findViewById(R.id.text_player4);
        TextView text_player5 = headerView.findViewById(R.id.text_player5);


        // Slots fill in TokClient user order, and only the first six users get a slot, as slots 0
        // to 5; a filled slot shows the user's bitmap or a default user icon, and an empty one
        // shows a blank name and an outline circle.
        if ( num > 0 ) {
            text_player0.setText(users.get(0).username);

            if ( users.get(0).m_img != null )
                img_player0.setImageBitmap(users.get(0).m_img);
            else
                img_player0.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player0.setText("");
            img_player0.setImageResource(R.drawable.ic_circle_stroke);
        }

        // Same pattern as slot 0, for the second user.
        if ( num > 1 ) {
            text_player1.setText(users.get(1).username);

            if ( users.get(1).m_img != null )
                img_player1.setImageBitmap(users.get(1).m_img);
            else
                img_player1.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player1.setText("");
            img_player1.setImageResource(R.drawable.ic_circle_stroke);
        }

        // Same pattern, for the third user.
        if ( num > 2 ) {
            text_player2.setText(users.get(2).username);

            if ( users.get(2).m_img != null )
                img_player2.setImageBitmap(users.get(2).m_img);
            else
                img_player2.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player2.setText("");
            img_player2.setImageResource(R.drawable.ic_circle_stroke);
        }

        // Same pattern, for the fourth user.
        if ( num > 3 ) {
            text_player3.setText(users.get(3).username);

            if ( users.get(3).m_img != null )
                img_player3.setImageBitmap(users.get(3).m_img);
            else
                img_player3.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player3.setText("");
            img_player3.setImageResource(R.drawable.ic_circle_stroke);
        }

        // Same pattern, for the fifth user.
        if ( num > 4 ) {
            text_player4.setText(users.get(4).username);

            if ( users.get(4).m_img != null )
                img_player4.setImageBitmap(users.get(4).m_img);
            else
                img_player4.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player4.setText("");
            img_player4.setImageResource(R.drawable.ic_circle_stroke);
        }

        // Same pattern, for the sixth user; users after the sixth are not shown anywhere.
        if ( num > 5 ) {
            text_player5.setText(users.get(5).username);

            if ( users.get(5).m_img != null )
                img_player5.setImageBitmap(users.get(5).m_img);
            else
                img_player5.setImageResource(R.drawable.logo_user);
        }
        else {
            text_player5.setText("");
            img_player5.setImageResource(R.drawable.ic_circle_stroke);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is replaced on every resume and cleared in onPause, so avatar updates call
        // updateGUI only while the activity is in front.
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
            }

            @Override
            public void onFriendAvatarUpdate() {
                Game3Activity.this.updateGUI();
            }

            @Override
            public void onVideoImageUpdate() {

            }
        });

        // TokClient callbacks may arrive off the UI thread, so each handler posts its work with
        // runOnUiThread before touching views.
        TokClient.getInstance().setListener(new TokClient.SignalingInterface() {
            @Override
            public void onUpdateUser() {
                runOnUiThread(()->{

                    // Reruns the current search so the list is rebuilt on each user change, and a
                    // non-empty keyword sends a new server request; updateGUI then runs without
                    // waiting for that reply.
                    searchFriend(text_search.getText().toString());

                    updateGUI();
                });
            }

            @Override
            public void onUpdateMessage(String sender, JSONObject msg) {
                runOnUiThread(()->{

                    updateGUI();
                });
            }

            // Shows a blocking alert with one OK button, and the activity finishes only when the
            // user presses OK.
            @Override
            public void onHostDisconnect() {
                runOnUiThread(()->{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game3Activity.this);

                    builder.setTitle("Alert");


                    builder.setMessage("ห้องปิดแล้ว");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Game3Activity.this.finish();
                        }
                    });

                    builder.show();
                });
            }

            @Override
            public void onConnectFailed() {
                runOnUiThread(()->{
                    if ( m_dialog != null ) {
                        m_dialog.dismiss();
                        m_dialog = null;
                    }
                });
            }
        });

        // Each resume clears the search field and restores the full friend list, so a search typed
        // before leaving is not kept.
        text_search.setText("");
        friends.clear();
        friends.addAll(RMApi.GetApi().m_user.friends);
        // Runs once right away so the slots, the next button and the dialog reflect the state
        // reached while the activity was paused.
        updateGUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the TokClient and notification listeners stops callbacks from reaching a paused
        // activity; onResume sets them again.
        TokClient.getInstance().setListener(null);
        RMApi.GetApi().setNotificationListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
