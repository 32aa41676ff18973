/*
 * Supplies the redeem label for PointAdapter's buttons and forwards a tapped row's data index to
 * the PointRedeemEventListener, if one is set; with none set, taps are ignored.
 */
package com.minenex.rockmountain;

import java.util.EventListener;

/**
 * The rewards of the redeem page.
 */
public class PointRedeemAdapter extends PointAdapter {

    public interface PointRedeemEventListener extends EventListener {
        public void onRedeemClick(int idx);
    }

    private PointRedeemEventListener eventListener = null;

    public PointRedeemAdapter() {
        super("แลก");
    }

    public void setPointRedeemEventListener(PointRedeemEventListener listener) {
        eventListener = listener;
    }

    @Override
    void onPick(int idx) {
        if (eventListener != null)
            eventListener.onRedeemClick(idx);
    }
}
