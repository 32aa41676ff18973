/*
 * Adapts a list of notifications to a ListView. Each row is a NotificationViewGroup, and its
 * action button calls the listener according to the notification type: invite rows call
 * onJoinGameClick and friend rows call onAddFriendClick, both with the notification id.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMNotification;

import java.util.ArrayList;
import java.util.EventListener;

public class NotificationAdapter extends BaseAdapter {

    // Fields

    public interface NotificationEventListener extends EventListener {
        public void onAddFriendClick(int notificationId, int friendId);
        public void onJoinGameClick(int notificationId, String code);
    }

    private NotificationEventListener eventListener = null;

    /**
     * setData stores the caller's list itself, so later changes to that list show up once
     * notifyDataSetChanged is called.
     */
    private ArrayList<RMNotification> data = new ArrayList<RMNotification>();

    // Special Methods

    public void setNotificationEventListener(NotificationEventListener l) {
        eventListener = l;
    }

    public void setData(ArrayList<RMNotification> data) {
        this.data = data;
    }

    // Method

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View viewRecycle, ViewGroup viewGroup) {

        NotificationViewGroup vg;

        // Reuses a recycled row when the ListView offers one, otherwise builds a new row.
        if (viewRecycle == null) {
            vg = new NotificationViewGroup(viewGroup.getContext());
        }
        else {
            vg = (NotificationViewGroup) viewRecycle;
        }

        vg.setData(data.get(index));

        Integer i = new Integer(index);
        Button button = vg.findViewById(R.id.btn_action);
        // The row position is kept in the button's tag, because a recycled button is reassigned to
        // other rows and a fresh listener is set each time.
        button.setTag(i);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notification is looked up at click time from the current list, using the
                // stored position.
                Integer i = (Integer)view.getTag();

                if (eventListener != null) {
                    RMNotification n = data.get(i);

                    // Types other than invite and friend do nothing on click.
                    if (n.type.equals("invite")) {
                        eventListener.onJoinGameClick(n.id, n.code);
                    }
                    else if (n.type.equals("friend")) {
                        eventListener.onAddFriendClick(n.id, n.senderId);
                    }
                }
            }
        });

        return vg;
    }
}
