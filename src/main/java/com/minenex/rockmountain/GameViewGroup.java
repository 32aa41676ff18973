/*
 * A reusable tile that inflates item_game0 into itself and shows one game type's display name and
 * image. Every constructor inflates first and then looks up the two child views, so setData works
 * on any instance.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenex.rockmountain.api.RMGameType;

public class GameViewGroup extends FrameLayout {

    TextView text_name;
    ImageView img;

    public GameViewGroup(@NonNull Context context) {
        super(context);
        initInflate();
        initInstance();
    }

    public GameViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initInflate();
        initInstance();
    }

    public GameViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInflate();
        initInstance();
    }

    public GameViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initInflate();
        initInstance();
    }

    public void initInflate() {
        inflate(getContext(), R.layout.item_game0, this);
    }

    public void initInstance() {
        text_name = findViewById(R.id.text_name);
        img = findViewById(R.id.img);
    }

    public void setData(RMGameType data) {
        text_name.setText(data.displayName);
        // imgRes is used as a drawable resource id.
        img.setImageResource(data.imgRes);
    }
}
