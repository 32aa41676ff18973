/*
 * The panel shown inside the home screen's notification alert. It lists RMApi's shared
 * m_notifications through NotificationAdapter. Adding a friend marks that notification read and
 * removes it, then sends a friend request unless the sender is already a friend. Joining a game
 * closes the panel through the listener and opens Game3Activity as a guest with the invite code.
 * removeAllNotification marks every entry read without removing any from the list.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMUser;

import java.util.EventListener;

public class NotificationDialog extends FrameLayout {

    // Fields

    public interface NotificationEventListener extends EventListener {
        public void onCloseClick();
    }

    private NotificationEventListener eventListener = null;

    private Button btn_close;

    private NotificationAdapter adapter;

    private ProgressDialog m_dialog;

    // Method

    public NotificationDialog(@NonNull Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public NotificationDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initInflate();
        initInstance();
    }

    public NotificationDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initInflate();
        initInstance();
    }

    public NotificationDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initInflate();
        initInstance();
    }

    public void setNotificationEventListener(NotificationEventListener e) {
        eventListener = e;
    }

    public void initInflate() {
        // Inflates the layout into this view; initInstance looks up its children afterwards.
        inflate(getContext(), R.layout.dialog_notification, this);
    }

    public void initInstance() {

        // List View

        ListView listView = findViewById(R.id.listView);
        adapter = new NotificationAdapter();
        // Passes the shared list by reference, so the removals below change RMApi's list directly.
        adapter.setData(RMApi.GetApi().m_notifications);
        adapter.setNotificationEventListener(new NotificationAdapter.NotificationEventListener() {
            @Override
            public void onAddFriendClick(int notificationId, final int friendId) {

                // Remove Notification

                for(int i = 0 ; i < RMApi.GetApi().m_notifications.size(); i++) {
                    if (RMApi.GetApi().m_notifications.get(i).id == notificationId) {
                        RMApi.GetApi().patch_read_notifications(RMApi.GetApi().m_notifications.get(i).id, null);
                        RMApi.GetApi().m_notifications.remove(i);

                        // The adapter already holds this same list; notifyDataSetChanged is what
                        // redraws the rows.
                        adapter.setData(RMApi.GetApi().m_notifications);
                        adapter.notifyDataSetChanged();

                        break;
                    }
                }

                // Add Friend

                RMUser u = RMApi.GetApi().m_user;
                // Sends the request only when friendId is not already in the user's friends list;
                // otherwise a toast is shown.
                boolean applyFriend = true;

                for(int i = 0 ; i < u.friends.size(); i++) {
                    if (u.friends.get(i).id == friendId) {
                        applyFriend = false;
                        break;
                    }
                }

                if (!applyFriend) {
                    Toast.makeText(NotificationDialog.this.getContext(), "This friend is already added", Toast.LENGTH_LONG).show();
                }
                else {

                    // Progress Loading

                    m_dialog = ProgressDialog.show(getContext(), "Loading", "กำลังโหลด...");
                    // Same transparent loading dialog as the home screen; it is dismissed on both
                    // outcomes of the request.
                    m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    RMApi.GetApi().post_users_friend(friendId, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent e) {
                            m_dialog.dismiss();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent e) {
                            m_dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onJoinGameClick(int notificationId, String code) {

                // Closing first runs the host's close handler, which in MainActivity marks every
                // notification read and dismisses the alert.
                if (eventListener != null) {
                    eventListener.onCloseClick();
                }

                // Join Game

                RMApi.GetApi().m_gameSession.code = code;
                // Same extras as the home screen's pending-join path: game_id 0 and is_host false,
                // with the code placed in the shared game session beforehand.
                Intent intent = new Intent(getContext(), Game3Activity.class);
                intent.putExtra("game_id", 0);
                intent.putExtra("is_host", false);
                getContext().startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        // Close Button

        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventListener != null) {
                    eventListener.onCloseClick();
                }
            }
        });
    }

    public void removeAllNotification() {
        // Sends a read mark for each entry with no listener; entries stay in the local list.
        for(int i = 0 ; i < RMApi.GetApi().m_notifications.size(); i++) {
            RMApi.GetApi().patch_read_notifications(RMApi.GetApi().m_notifications.get(i).id, null);
        }
    }
}
