/*
 * Adapts a list of RMGameType into GameViewGroup rows, one per game, and reports play-button taps
 * by row position to an optional GameEventListener.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMGameType;

import java.util.ArrayList;
import java.util.EventListener;

public class GameAdapter extends BaseAdapter {
    /**
     * Replaced whole by setData, which does not call notifyDataSetChanged itself.
     */
    ArrayList<RMGameType> data = new ArrayList<>();
    private GameEventListener gameEventListener = null;

    public interface GameEventListener extends EventListener {
        public void onPlayClick(int position);
    };

    public void setGameEventListener(GameEventListener listener) {
        gameEventListener = listener;
    }

    public void setData(ArrayList<RMGameType> games) {
        data = games;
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
        GameViewGroup view;

        // A recycled row is reused and simply rebound to the new game's data.
        if(convertView == null){
            view = new GameViewGroup(parent.getContext());
        }else{
            view = (GameViewGroup) convertView;
        }
        view.setData(data.get(position));

        Integer index = new Integer(position);

        Button button = view.findViewById(R.id.btn_play);
        // The tag is rewritten on every bind, so a recycled button reports its current position
        // rather than an old one.
        button.setTag(index);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gameEventListener != null) {
                    Integer index = (Integer) v.getTag();
                    gameEventListener.onPlayClick(index);
                }
            }
        });

        return view;
    }
}
