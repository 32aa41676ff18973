/*
 * Cycles a banner image through a list of bitmaps by reposting one runnable on the view's own
 * message queue. It starts over whenever init gets a new list and stops when the view leaves its
 * window.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

/**
 * Banner that shows its bitmaps one after another, each for a few seconds.
 */
public class SlideImageView extends AppCompatImageView {

    private static final long SLIDE_MS = 4000;

    private ArrayList<Bitmap> m_bitmaps = new ArrayList<>();
    private int m_index = 0;

    private final Runnable m_next = new Runnable() {
        @Override
        public void run() {
            // Wraps back to the first bitmap after the last: with three bitmaps the index runs 1,
            // 2, 0, 1.
            m_index = (m_index + 1) % m_bitmaps.size();
            setImageBitmap(m_bitmaps.get(m_index));
            postDelayed(this, SLIDE_MS);
        }
    };

    public SlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void init(ArrayList<Bitmap> bitmaps) {
        // Drops any pending step from an earlier list, so only one chain of m_next is ever queued.
        removeCallbacks(m_next);
        m_bitmaps = bitmaps;
        m_index = 0;
        if (m_bitmaps.isEmpty())
            return;
        setImageBitmap(m_bitmaps.get(0));
        if (m_bitmaps.size() > 1)
            postDelayed(m_next, SLIDE_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the cycle so the queued runnable does not keep the view busy after it is detached.
        removeCallbacks(m_next);
        super.onDetachedFromWindow();
    }
}
