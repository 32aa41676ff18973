/*
 * Backs a list that packs modules two per row, each row drawn by a GameCat2ViewGroup. getCount
 * rounds the module count up to whole rows, and getView binds modules 2r and 2r+1 to row r, with
 * null for a missing second. Clicks on the views with ids btn and btn2 in a row go to the listener
 * from setGameCat2EventListener, along with the module index stored in that button's tag.
 */
package com.minenex.rockmountain;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minenex.rockmountain.api.RMGameModule;

import java.util.ArrayList;
import java.util.EventListener;

public class GameCat2Adapter extends BaseAdapter {
    ArrayList<RMGameModule> data = new ArrayList<RMGameModule>();

    @Override
    public int getCount() {
        // Example: 3 modules give (3+1)/2 = 2 rows, and the second row holds only index 2.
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

    private GameCat2EventListener gameEventListener = null;
    public interface GameCat2EventListener extends EventListener {
        public void onBtnClick(int position);
    }

    public void setGameCat2EventListener(GameCat2EventListener eventListener) {
        gameEventListener = eventListener;
    }

    public void setData(ArrayList<RMGameModule> data) {
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameCat2ViewGroup menuCat2ViewGroup;
        if (convertView == null) {
            menuCat2ViewGroup = new GameCat2ViewGroup(parent.getContext());
        } else {
            menuCat2ViewGroup = (GameCat2ViewGroup) convertView;
        }

        RMGameModule item1 = data.get(position*2);
        // The bounds check keeps data.get from reading past the end on the last row of an
        // odd-length list.
        RMGameModule item2 = position*2+1 < data.size() ? data.get(position*2+1) : null;
        menuCat2ViewGroup.setData(item1, item2);

        // Set clickListener for button
        Integer pos1 = new Integer(position*2);
        Integer pos2 = new Integer(position*2+1);
        Button btn1 = menuCat2ViewGroup.findViewById(R.id.btn);
        Button btn2 = menuCat2ViewGroup.findViewById(R.id.btn2);
        // Tags hold module indexes, e.g. row 1 tags its buttons 2 and 3, so listeners can index
        // data directly.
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

        return menuCat2ViewGroup;
    }
}
