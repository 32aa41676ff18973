/*
 * Builds a dialog's content view showing rules, and sends taps on its close and don't-show buttons
 * to one RuleEventListener. The constructor calls initInflate and then initInstance, so a subclass
 * such as Rule2Dialog can swap the layout by overriding initInflate and still get its buttons
 * wired, provided its layout has both btn_close and btn_dontshow.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.EventListener;

/**
 * Dialog body: Rules of collecting points by cap codes.
 */
public class RuleDialog extends FrameLayout {

    public interface RuleEventListener extends EventListener {
        public void onCloseClick();
        public void onDontShowClick();
    }

    /**
     * While null, both buttons do nothing.
     */
    private RuleEventListener ruleEventListener = null;

    public RuleDialog(@NonNull Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public void setRuleEventListener(RuleEventListener l) {
        ruleEventListener = l;
    }

    /**
     * Runs inside the constructor before initInstance; an override must attach a layout holding
     * both button ids.
     */
    public void initInflate() {
        inflate(getContext(), R.layout.dialog_rule, this);
    }

    public void initInstance() {
        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ruleEventListener != null) {
                    ruleEventListener.onCloseClick();
                }
            }
        });

        findViewById(R.id.btn_dontshow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ruleEventListener != null) {
                    ruleEventListener.onDontShowClick();
                }
            }
        });
    }
}
