package com.minenex.rockmountain;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minenex.rockmountain.api.RMVideo;

/**
 * One row of the lives list: the video's thumbnail and name.
 */
public class LiveViewGroup extends FrameLayout {

    /**
     * Found once in initInstance and reused on every setLive, so a recycled row needs no new
     * lookups.
     */
    TextView text_name;
    ImageView img;

    public LiveViewGroup(@NonNull Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public void initInflate() {
        inflate(getContext(), R.layout.item_live, this);
    }

    public void initInstance() {
        text_name = findViewById(R.id.text_name);
        img = findViewById(R.id.img);
    }

    /**
     * Until its thumbnail arrives a video shows the placeholder picture.
     */
    public void setLive(RMVideo video) {
        text_name.setText(video.name);
        // The placeholder must be set explicitly, because a recycled row may still hold the
        // previous video's thumbnail.
        if (video.m_img != null) {
            img.setImageBitmap(video.m_img);
        } else {
            img.setImageResource(R.drawable.ic_live);
        }
    }
}
