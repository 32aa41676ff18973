/*
 * Screen that searches users by name and lets the signed-in user add a result as a friend. A
 * search, started from the keyboard's search action or from the find button in the list header,
 * asks RMApi for a match. The friends list, shared by reference with the adapter, is then replaced
 * with that single result or emptied, and the list is redrawn. Tapping a row's add button checks
 * the signed-in user's friends by id. Only if that id is absent does it post the request behind a
 * progress dialog and, on success, append a copy to the user's friends. While resumed, the screen
 * also redraws rows on avatar updates.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMFriend;
import com.minenex.rockmountain.api.RMUser;

import java.util.ArrayList;

public class ProfileSearchActivity extends AppCompatActivity {

    private ListView listView;
    private EditText text_search;
    private ProfileFriendAdapter adapter;
    private ProgressDialog m_dialog;

    /**
     * This same list object is handed to the adapter, so clearing or filling it here changes what
     * the adapter counts; refreshData must follow to redraw.
     */
    private ArrayList<RMFriend> friends = new ArrayList<RMFriend>();
    /**
     * Holds the friend being added until the post callback appends it to the user's list.
     */
    private RMFriend addFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_search);

        initInstance();
    }

    private void refreshData() {

        adapter.setData(friends);
        adapter.notifyDataSetChanged();
    }

    private void initInstance() {

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);

        View headerview = getLayoutInflater().inflate(R.layout.header_profile_search, null);

        text_search = headerview.findViewById(R.id.text_search);
        text_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the search action is consumed; other actions return false and keep the
                // editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchFriend(v.getText().toString());

                    hideKeyboard();

                    handled = true;
                }

                return handled;
            }
        });

        ImageButton btn_find = headerview.findViewById(R.id.btn_find);
        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFriend(text_search.getText().toString());

                hideKeyboard();
            }
        });

        // The header is added before setAdapter, which older Android versions require for list
        // header views.
        listView.addHeaderView(headerview);

        adapter = new ProfileFriendAdapter();
        adapter.setData(friends);
        adapter.setProfileFriendEventListener(new ProfileFriendAdapter.ProfileFriendEventListener() {
            @Override
            public void onAddFriendClick(int position) {

                RMUser user = RMApi.GetApi().m_user;

                // position is the adapter index, which excludes the header, so it indexes friends
                // directly.
                int temp_id = friends.get(position).id;
                boolean isComplete = true;

                // Linear scan by id: a match means this friend is already in the user's list, and
                // no request is sent.
                for (int i=0; i<user.friends.size(); ++i) {
                    if (user.friends.get(i).id == temp_id) {
                        isComplete = false;
                        break;
                    }
                }

                if (isComplete == false) {
                    Toast.makeText(getApplication(), "This friend is already added", Toast.LENGTH_LONG).show();
                }
                else {
                    // Copies id, username, email and avatar into a new object; m_img is not
                    // copied, so the new entry starts without a bitmap.
                    addFriend = new RMFriend();
                    addFriend.id = friends.get(position).id;
                    addFriend.username = friends.get(position).username;
                    addFriend.email = friends.get(position).email;
                    addFriend.avatar = friends.get(position).avatar;

                    m_dialog = ProgressDialog.show(ProfileSearchActivity.this, "Loading", "กำลังโหลด...");
                    m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    RMApi.GetApi().post_users_friend(friends.get(position).id, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_dialog.dismiss();

                            // The local friend list changes only after the server reports success;
                            // get_allFriend receives the index of the entry just appended, for
                            // example 3 when the list has grown to four.
                            RMApi.GetApi().m_user.friends.add(addFriend);
                            RMApi.GetApi().get_allFriend(RMApi.GetApi().m_user.friends.size() - 1);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileSearchActivity.this);
                            dialog.setTitle("Alert");
                            dialog.setMessage("Complete Add Friend");
                            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_dialog.dismiss();

                            // Shows the server's message when a response came back, and a generic
                            // failure text otherwise.
                            if (event.m_response != null) {
                                Toast.makeText(getApplication(), "Add Friend Failed: " + event.m_response.message, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplication(), "Add Friend Failed", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            // With nothing focused, a new View stands in so that getWindowToken has an object to
            // be called on.
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void searchFriend(String username) {

        RMApi.GetApi().get_users_search(username, new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent event) {

                // On success the previous results are dropped and the list then holds exactly one
                // entry, the m_searchFriend match.
                friends.clear();

                friends.add(RMApi.GetApi().m_searchFriend);

                text_search.setText("");
                refreshData();
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent event) {

                // On failure the previous results are cleared as well; the search box is emptied
                // in both branches.
                friends.clear();
                text_search.setText("");
                refreshData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws when the screen returns, picking up any changes made to friends while it was
        // paused.
        refreshData();

        // Registered here and cleared with null in onPause, which ties the listener to the time
        // the screen is in the foreground. onFriendAvatarUpdate rebinds the rows so that newly
        // loaded bitmaps replace the default image.
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {

            }

            @Override
            public void onFriendAvatarUpdate() {

                refreshData();
            }

            @Override
            public void onVideoImageUpdate() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        RMApi.GetApi().setNotificationListener(null);
    }
}
