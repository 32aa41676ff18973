/*
 * Backs a list with one row per RMGameModule, each row drawn by a GameCat0ViewGroup. The list in
 * data is read by getCount and getView. getView binds the module at the row's position, tags the
 * row's button with that position, and forwards clicks to the listener set through
 * setGameCat0EventListener, if one is set.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMGameModule;

import java.util.ArrayList;
import java.util.EventListener;

public class GameCat0Adapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 before setData is called.
     */
    ArrayList<RMGameModule> data = new ArrayList<RMGameModule>();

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

    private GameCat0EventListener gameEventListener = null;
    public interface GameCat0EventListener extends EventListener {
        public void onBtnClick(int position);
    }

    public void setGameCat0EventListener(GameCat0EventListener eventListener) {
        gameEventListener = eventListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it are seen by
     * getCount and getView.
     */
    public void setData(ArrayList<RMGameModule> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameCat0ViewGroup menuCat0ViewGroup;
        if (convertView == null) {
            menuCat0ViewGroup = new GameCat0ViewGroup(parent.getContext());
        } else {
            menuCat0ViewGroup = (GameCat0ViewGroup) convertView;
        }
        menuCat0ViewGroup.setData(data.get(position));

        // Set clickListener for button
        Integer pos = new Integer(position);
        Button btn = menuCat0ViewGroup.findViewById(R.id.btn);
        // The tag lets the shared click handler report the position this row was last bound to.
        btn.setTag(pos);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gameEventListener != null) {
                    Integer pos = (Integer) view.getTag();
                    gameEventListener.onBtnClick(pos);
                }
            }
        });

        return menuCat0ViewGroup;
    }
}
