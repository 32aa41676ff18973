/*
 * Adapter that lists RMVideo entries in reverse order, creating or reusing a LiveViewGroup per row
 * and handing it one entry through setLive.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.minenex.rockmountain.api.RMVideo;

import java.util.ArrayList;

public class LiveAdapter extends BaseAdapter {

    ArrayList<RMVideo> data = new ArrayList<>();

    public void setData( ArrayList<RMVideo> video ) {
        // Keeps the given list itself rather than a copy.
        data = video;
    }

    @Override
    public int getCount() {
        // Leaves the last entry out of the count; an empty list gives 0, not -1.
        return Math.max( 0, data.size() - 1 );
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LiveViewGroup view = null;
        if ( convertView == null ) {
            view = new LiveViewGroup( parent.getContext() );
        } else {
            view = (LiveViewGroup) convertView;
        }
        // Position 0 maps to index size-2 and counts down. With 4 videos the count is 3, and
        // positions 0, 1, 2 show indexes 2, 1, 0.
        view.setLive( data.get( ( data.size() - 2 ) - position ) );

        return view;
    }
}
