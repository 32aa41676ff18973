/*
 * Shows a row of up to two modules side by side: a FrameLayout that inflates item_gamecat1 into
 * itself, caches its child views, and fills them in setData. Every constructor inflates before the
 * lookups in initInstance, as findViewById finds nothing until the layout is attached. The first
 * module drives btn, text_cat, text_score, img, layout2 and layout2a. The second module drives the
 * matching views suffixed 2, plus layout4 and layout4a, and may be null, in which case layout0 is
 * hidden. Unlock state for modules with a positive costToUnlock comes from RMApi.GetApi().m_user.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameModule;

public class GameCat1ViewGroup extends FrameLayout {

    Button btn;
    Button btn2;
    TextView text_cat;
    TextView text_cat2;
    TextView text_score;
    TextView text_score2;
    ImageView img;
    ImageView img2;
    LinearLayout layout0;
    LinearLayout layout1;
    LinearLayout layout2;
    LinearLayout layout2a;
    LinearLayout layout3;
    LinearLayout layout4;
    LinearLayout layout4a;

    public GameCat1ViewGroup(Context context) {
        super(context);
        this.initInflate();
        this.initInstance();
    }

    public GameCat1ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initInflate();
        this.initInstance();
    }

    public GameCat1ViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initInflate();
        this.initInstance();
    }

    public GameCat1ViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initInflate();
        this.initInstance();
    }

    public void initInflate() {
        inflate(getContext(), R.layout.item_gamecat1, this);
    }

    public void initInstance() {
        btn = findViewById(R.id.btn);
        btn2 = findViewById(R.id.btn2);
        text_cat = findViewById(R.id.text_cat);
        text_cat2 = findViewById(R.id.text_cat2);
        text_score = findViewById(R.id.text_score);
        text_score2 = findViewById(R.id.text_score2);
        img = findViewById(R.id.img);
        img2 = findViewById(R.id.img2);
        layout0 = findViewById(R.id.layout0);
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout2a = findViewById(R.id.layout2a);
        layout3 = findViewById(R.id.layout3);
        layout4 = findViewById(R.id.layout4);
        layout4a = findViewById(R.id.layout4a);
    }

    /**
     * item must not be null, since its name is read at once; item2 may be null for the last row of
     * an odd-length list.
     */
    public void setData(RMGameModule item, RMGameModule item2) {
        text_cat.setText(item.name);

        // Reset before every bind because recycled rows may carry the dim background of a locked
        // module shown earlier.
        btn.setBackgroundResource(0);
        // A locked module with a cost shows bg_dim and hides layout2 and layout2a; an unlocked one
        // shows both without a background; a cost of 0 or less shows layout2 only.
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

        img.setImageResource(item.imgRes);

        if(item2 == null) {
            // INVISIBLE rather than GONE, so the empty half still takes up its space in the
            // layout.
            layout0.setVisibility(View.INVISIBLE);
        } else {
            layout0.setVisibility(View.VISIBLE);
            text_cat2.setText(item2.name);

            // Same reset and lock rules as the first module, applied to btn2, text_score2, layout4
            // and layout4a.
            btn2.setBackgroundResource(0);
            if (item2.costToUnlock > 0) {
                boolean isUnlock = RMApi.GetApi().m_user.isUnlockModule(item2.id);
                btn2.setBackgroundResource(isUnlock == true ? 0 : R.drawable.bg_dim);
                text_score2.setText("" + item2.costToUnlock);

                layout4.setVisibility(isUnlock == true ? View.VISIBLE : View.INVISIBLE);
                layout4a.setVisibility(isUnlock == true ? View.VISIBLE : View.INVISIBLE);
            } else {
                layout4.setVisibility(View.VISIBLE);
                layout4a.setVisibility(View.INVISIBLE);
            }

            img2.setImageResource(item2.imgRes);
        }
    }
}
