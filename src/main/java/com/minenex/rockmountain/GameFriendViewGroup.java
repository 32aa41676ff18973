/*
 * A row view for one friend: it inflates item_gamefriend into this FrameLayout and shows the
 * friend's username and picture.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMFriend;

public class GameFriendViewGroup extends FrameLayout
{
	public GameFriendViewGroup(Context context) {
		super(context);
		this.initInflate();
		this.initInstance();
	}

	public GameFriendViewGroup( Context context, AttributeSet attrs ) {
		super( context, attrs );
		this.initInflate();
		this.initInstance();
	}

	public GameFriendViewGroup( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		this.initInflate();
		this.initInstance();
	}
	public GameFriendViewGroup( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
		super( context, attrs, defStyleAttr, defStyleRes );
		this.initInflate();
		this.initInstance();
	}
	
	/**
	 * Every constructor inflates before calling initInstance, because the child views exist only
	 * after inflation and findViewById would otherwise return null.
	 */
	public void initInflate()
	{
		View.inflate(this.getContext(), R.layout.item_gamefriend, this);
	}
	public void initInstance()
	{
		this.text_name = this.findViewById(R.id.text_name);
		this.img = this.findViewById(R.id.img);
	}
	public void setData(RMFriend data)
	{
		this.text_name.setText(data.username);
		// GameFriendAdapter recycles rows, so a friend without a bitmap must get the default logo
		// explicitly, or the previous friend's picture would stay.
		if( data.m_img == null ) {
			this.img.setImageResource(R.drawable.logo_user);
		}else {
			this.img.setImageBitmap(data.m_img);
		}
	}
	TextView text_name;
	ImageView img;
}
