/*
 * Shows one module as a row: a FrameLayout that inflates item_gamecat0 into itself, caches its
 * child views, and fills them from an RMGameModule in setData. Every constructor inflates before
 * looking views up, since findViewById finds nothing until the layout is attached. For modules
 * with a positive costToUnlock, setData reads the unlock state from RMApi.GetApi().m_user. It then
 * sets the button background and the visibility of layout2 and layout2a from that state.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameModule;

public class GameCat0ViewGroup extends FrameLayout {

    Button btn;
    TextView text_cat;
    TextView text_score;
    LinearLayout layout1;
    LinearLayout layout2;
    LinearLayout layout2a;

    public GameCat0ViewGroup(Context context) {
        super(context);
        this.initInflate();
        this.initInstance();
    }

    public GameCat0ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initInflate();
        this.initInstance();
    }

    public GameCat0ViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initInflate();
        this.initInstance();
    }

    public GameCat0ViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initInflate();
        this.initInstance();
    }

    public void initInflate() {
        inflate(getContext(), R.layout.item_gamecat0, this);
    }

    public void initInstance() {
        btn = findViewById(R.id.btn);
        text_cat = findViewById(R.id.text_cat);
        text_score = findViewById(R.id.text_score);
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout2a = findViewById(R.id.layout2a);
    }

    public void setData(RMGameModule item) {
        text_cat.setText(item.name);

        // Cleared first because rows are recycled; without it, a row reused from a locked module
        // would keep the dim background.
        btn.setBackgroundResource(0);
        // Example: costToUnlock 50 and locked gives bg_dim, text 50 and both layouts invisible;
        // once unlocked, no background and both visible; a cost of 0 shows layout2 only.
        if(item.costToUnlock > 0) {
            boolean isUnlock = RMApi.GetApi().m_user.isUnlockModule(item.id);
            btn.setBackgroundResource(isUnlock == true ? 0 : R.drawable.bg_dim);
            text_score.setText(""+item.costToUnlock);

            layout2.setVisibility(isUnlock == true ? View.VISIBLE : View.INVISIBLE);
            layout2a.setVisibility(isUnlock == true ? View.VISIBLE : View.INVISIBLE);
        } else {
            layout2.setVisibility(View.VISIBLE);
            layout2a.setVisibility(View.INVISIBLE);
        }
    }
}
