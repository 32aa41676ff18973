/*
 * Binds a list of RMFriend entries to ProfileFriendViewGroup rows and reports taps on each row's
 * add-friend button to one registered listener, passing the row's position. setData keeps the
 * caller's list object itself, so a caller that changes that list afterwards must call
 * notifyDataSetChanged to redraw. m_isShowAddFriend_btn is read on every bind, so a change applies
 * to rows bound after it.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMFriend;

import java.util.ArrayList;
import java.util.EventListener;

public class ProfileFriendAdapter extends BaseAdapter {

    public interface ProfileFriendEventListener extends EventListener {
        public void onAddFriendClick(int position);
    }

    /**
     * When false, the button is made INVISIBLE, which still keeps its space in the row layout.
     */
    public boolean m_isShowAddFriend_btn = true;

    private ArrayList<RMFriend> data = new ArrayList<RMFriend>();

    private ProfileFriendEventListener gameEventListener = null;

    public void setProfileFriendEventListener(ProfileFriendEventListener listener) {
        gameEventListener = listener;
    }


    public void setData(ArrayList<RMFriend> data) {
        this.data = data;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ProfileFriendViewGroup postViewGroup = null;
        // A recycled row is reused when the list passes one in; the cast assumes every recycled
        // view was created by this method.
        if (view == null) {
            postViewGroup = new ProfileFriendViewGroup(parent.getContext());

        } else {
            postViewGroup = (ProfileFriendViewGroup) view;
        }

        postViewGroup.setData(data.get(position));

        Integer pos = new Integer(position);

        Button btn = postViewGroup.findViewById(R.id.btn_addfriend);
        if (m_isShowAddFriend_btn) {
            btn.setVisibility(View.VISIBLE);

            // The tag is reset on every bind, so a recycled button reports the row it now shows,
            // not the one it was first made for.
            btn.setTag(pos);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made while no listener is registered are ignored.
                    if (gameEventListener != null) {

                        Integer tag_pos = (Integer) v.getTag();

                        gameEventListener.onAddFriendClick(tag_pos);
                    }
                }
            });
        }
        else
        {
            btn.setVisibility(View.INVISIBLE);
        }

        return postViewGroup;
    }
}
