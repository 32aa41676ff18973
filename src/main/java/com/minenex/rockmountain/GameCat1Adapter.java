/*
 * Backs a list that packs modules two per row, each row drawn by a GameCat1ViewGroup. getCount
 * rounds the module count up to whole rows, and getView maps row r to modules 2r and 2r+1, passing
 * null for the second when the list has an odd length. Both buttons are tagged with their module
 * index rather than the row, so the listener set through setGameCat1EventListener receives a
 * position into data.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMGameModule;

import java.util.ArrayList;
import java.util.EventListener;

public class GameCat1Adapter extends BaseAdapter {
    ArrayList<RMGameModule> data = new ArrayList<RMGameModule>();

    @Override
    public int getCount() {
        // Rounds up: 5 modules give (5+1)/2 = 3 rows, 4 give 2, and an empty list gives 0.
        return (data.size()+1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private GameCat1EventListener gameEventListener = null;
    public interface GameCat1EventListener extends EventListener {
        public void onBtnClick(int position);
    }

    public void setGameCat1EventListener(GameCat1EventListener eventListener) {
        gameEventListener = eventListener;
    }

    /**
     * Stores the caller's list itself, so changes to it are seen on the next getCount and getView.
     */
    public void setData(ArrayList<RMGameModule> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameCat1ViewGroup menuCat1ViewGroup;
        if (convertView == null) {
            menuCat1ViewGroup = new GameCat1ViewGroup(parent.getContext());
        } else {
            menuCat1ViewGroup = (GameCat1ViewGroup) convertView;
        }

        RMGameModule item1 = data.get(position*2);
        // For 5 modules, row 2 gets index 4 and null, since index 5 is past the end.
        RMGameModule item2 = position*2+1 < data.size() ? data.get(position*2+1) : null;
        menuCat1ViewGroup.setData(item1, item2);

        // Set clickListener for button
        Integer pos1 = new Integer(position*2);
        Integer pos2 = new Integer(position*2+1);
        Button btn1 = menuCat1ViewGroup.findViewById(R.id.btn);
        Button btn2 = menuCat1ViewGroup.findViewById(R.id.btn2);
        btn1.setTag(pos1);
        btn2.setTag(pos2);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gameEventListener != null) {
                    Integer pos = (Integer) view.getTag();
                    gameEventListener.onBtnClick(pos);
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gameEventListener != null) {
                    Integer pos = (Integer) view.getTag();
                    gameEventListener.onBtnClick(pos);
                }
            }
        });

        return menuCat1ViewGroup;
    }
}
