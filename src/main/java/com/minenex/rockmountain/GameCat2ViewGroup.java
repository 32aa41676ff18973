/*
 * Shows a row of up to two modules by name and image only: a FrameLayout that inflates
 * item_gamecat2 into itself, caches five child views after inflating, and fills them in setData.
 * No unlock state is read here.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMGameModule;

public class GameCat2ViewGroup extends FrameLayout {

    TextView text_cat;
    TextView text_cat2;
    ImageView img;
    ImageView img2;
    LinearLayout layout0;

    public GameCat2ViewGroup(Context context) {
        super(context);
        this.initInflate();
        this.initInstance();
    }

    public GameCat2ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initInflate();
        this.initInstance();
    }

    public GameCat2ViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initInflate();
        this.initInstance();
    }

    public GameCat2ViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initInflate();
        this.initInstance();
    }

    /**
     * Must run before initInstance, since the lookups there find nothing until this layout is
     * attached.
     */
    public void initInflate() {
        inflate(getContext(), R.layout.item_gamecat2, this);
    }

    public void initInstance() {
        text_cat = findViewById(R.id.text_cat);
        text_cat2 = findViewById(R.id.text_cat2);
        img = findViewById(R.id.img);
        img2 = findViewById(R.id.img2);
        layout0 = findViewById(R.id.layout0);
    }

    /**
     * item must be non-null. A null item2 hides layout0 with INVISIBLE, so its space stays
     * reserved, while a non-null one shows it again, which matters when a recycled row had been
     * hidden.
     */
    public void setData(RMGameModule item, RMGameModule item2) {
        text_cat.setText(item.name);
        img.setImageResource(item.imgRes);

        if(item2 == null) {
            layout0.setVisibility(View.INVISIBLE);
        } else {
            layout0.setVisibility(View.VISIBLE);
            text_cat2.setText(item2.name);
            img2.setImageResource(item2.imgRes);
        }
    }
}
