/*
 * Feeds a list with one GameScoreViewGroup per score, reusing recycled rows and filling each row
 * from the score at its position.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.minenex.rockmountain.api.GameScore;

import java.util.ArrayList;

/**
 * List adapter for the players' scores at the end of a game.
 */
public class GameScoreAdapter extends BaseAdapter {
    private ArrayList<GameScore> data = new ArrayList<>();

    public void setData(ArrayList<GameScore> scores) {
        // Replaces the list without notifying; the caller must call notifyDataSetChanged for a
        // list on screen to redraw.
        data = scores;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        GameScoreViewGroup view;
        if (convertView == null) {
            view = new GameScoreViewGroup(parent.getContext());
        } else {
            view = (GameScoreViewGroup) convertView;
        }
        // Every row, new or recycled, is refilled, so no earlier score stays in a reused row.
        view.setData(data.get(position));
        return view;
    }
}
