package com.minenex.rockmountain;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Dialog body: rules of redeeming points for rewards. Its RuleEventListener is RuleDialog's.
 */
public class Rule2Dialog extends RuleDialog {

    public Rule2Dialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initInflate() {
        inflate(getContext(), R.layout.dialog_rule2, this);
    }
}
