/*
 * Supplies the gacha label for PointAdapter's buttons and forwards a tapped row's data index to
 * the PointGachaEventListener, if one is set; with none set, taps are ignored.
 */
package com.minenex.rockmountain;

import java.util.EventListener;

/**
 * The lotteries of the gacha page.
 */
public class PointGachaAdapter extends PointAdapter {

    public interface PointGachaEventListener extends EventListener {
        public void onGachaClick(int idx);
    }

    private PointGachaEventListener eventListener = null;

    public PointGachaAdapter() {
        super("ลุ้น");
    }

    public void setPointGachaEventListener(PointGachaEventListener listener) {
        eventListener = listener;
    }

    @Override
    void onPick(int idx) {
        if (eventListener != null)
            eventListener.onGachaClick(idx);
    }
}
