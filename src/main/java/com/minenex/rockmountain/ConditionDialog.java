/*
 * Builds a dialog's content view that shows one reward's name, price and condition text, and
 * passes taps on its redeem and close buttons to one ConditionEventListener. The constructor
 * inflates the layout into this frame before wiring the buttons, and setReward fills the texts
 * afterwards.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minenex.rockmountain.api.RMReward;

import java.util.EventListener;

/**
 * Dialog body showing a reward's conditions before it is redeemed.
 */
public class ConditionDialog extends FrameLayout {

    public interface ConditionEventListener extends EventListener {
        public void onCloseClick();
        public void onRedeemClick();
    }

    /**
     * Null until setConditionEventListener is called; while it is null, both buttons do nothing.
     */
    private ConditionEventListener conditionEventListener = null;

    public ConditionDialog(@NonNull Context context) {
        super(context);

        // Inflation must come first, because initInstance looks up btn_redeem and btn_close, which
        // exist only once the layout is attached.
        initInflate();
        initInstance();
    }

    public void setConditionEventListener(ConditionEventListener l) {
        conditionEventListener = l;
    }

    public void initInflate() {
        inflate(getContext(), R.layout.dialog_condition, this);
    }

    public void initInstance() {
        findViewById(R.id.btn_redeem).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (conditionEventListener != null) {
                    conditionEventListener.onRedeemClick();
                }
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (conditionEventListener != null) {
                    conditionEventListener.onCloseClick();
                }
            }
        });
    }

    /**
     * Expects a non-null reward. The name line joins the name and the price, so a reward named Cap
     * priced 100 reads "Cap (100 " followed by the unit label and a closing bracket.
     */
    public void setReward(RMReward reward) {
        ((TextView) findViewById(R.id.text_name)).setText(reward.name + " (" + reward.price + " คะแนน)");
        ((TextView) findViewById(R.id.text_condition)).setText(reward.condition);
    }
}
