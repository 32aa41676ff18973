/*
 * Row view for one friend: it inflates item_profile_friend into itself, keeps references to the
 * name text and image views, and fills them from an RMFriend on each setData call. setData depends
 * on initInstance having run, which every constructor does.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMFriend;

public class ProfileFriendViewGroup extends FrameLayout {

    TextView text_name;
    ImageView img;

    /**
     * Every constructor inflates before looking up children; reversing the two calls would leave
     * text_name and img null.
     */
    public ProfileFriendViewGroup(Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public ProfileFriendViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        initInflate();
        initInstance();
    }

    public ProfileFriendViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initInflate();
        initInstance();
    }

    public ProfileFriendViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initInflate();
        initInstance();
    }

    public void initInflate(){

        // Attaches the inflated layout as children of this FrameLayout, which is what findViewById
        // searches afterwards.
        inflate(getContext(), R.layout.item_profile_friend, this);
    }

    public void initInstance() {

        text_name = findViewById(R.id.text_name);
        img = findViewById(R.id.img);
    }

    public void setData(RMFriend friend) {
        text_name.setText(friend.username);

        // A friend with no bitmap yet shows the logo_user drawable; binding again once m_img is
        // set replaces it with the bitmap.
        if (friend.m_img == null) {
            img.setImageResource(R.drawable.logo_user);
        }
        else {
            img.setImageBitmap(friend.m_img);
        }
    }


}
