/*
 * Turns a list of RMFriend records into GameFriendViewGroup rows, each with an add button that
 * reports its row position to a GameFriendEventListener. Friends whose id matches the user_id of a
 * user already connected through TokClient get an invisible button.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMFriend;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.EventListener;

public class GameFriendAdapter extends BaseAdapter
{
	private ArrayList<RMFriend> data = new ArrayList<RMFriend>();
	public interface GameFriendEventListener extends EventListener
	{
		void onAddFriendClick(int pos);
	}
	private GameFriendEventListener gameEventListener = null;
	public void setGameFriendEventListener(GameFriendEventListener l) {
		this.gameEventListener = l;
	}
	
	public void setData(ArrayList<RMFriend> d) {
		this.data = d;
	}
	
	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int p) {
		return null;
	}

	@Override
	public long getItemId(int p) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameFriendViewGroup g = null;
		if( convertView == null ) {
			g = new GameFriendViewGroup(parent.getContext());
		}else {
			// Recycled rows are reused as they are, so setData and the button state below must
			// reset everything a previous friend left behind.
			g = (GameFriendViewGroup) convertView;
		}
		g.setData(this.data.get(position));
		// hide the add button for friends already in the room
		int user_id = this.data.get(position).id;
		boolean isIn = false;
		for(int i=0;i<TokClient.getInstance().mUsers.size();i++) {
			if( TokClient.getInstance().mUsers.get(i).user_id == user_id ) {
				isIn = true;
				break;
			}
		}
		final Integer fPos = new Integer(position);	
		Button b = g.findViewById(R.id.btn_addfriend);
		b.setTag(fPos);
		// INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
		// between friends.
		b.setVisibility(isIn ? View.INVISIBLE : View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if( GameFriendAdapter.this.gameEventListener != null ) {
					// The position is read back from the tag at click time, so a recycled button
					// reports the row it is currently bound to.
					Integer pos = (Integer) v.getTag();
					GameFriendAdapter.this.gameEventListener.onAddFriendClick(pos);
				}
			}
		});
		return g;
	}
	
}
