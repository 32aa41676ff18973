/*
 * Inflates a text-input layout into itself and routes its two buttons to one listener: OK sends
 * the trimmed input, and close reports only the click. The constructor must inflate before
 * initInstance runs, because the field and buttons are looked up inside the inflated layout.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.EventListener;

/**
 * Dialog body with one text field: send hands its text to the listener.
 */
public class TextDialog extends FrameLayout {

    public interface TextEventListener extends EventListener {
        public void onCloseClick();
        public void onSendClick(String str);
    }

    /**
     * Stays null until set; clicks before then are dropped.
     */
    private TextEventListener textEventListener = null;
    private EditText text_input;

    public TextDialog(@NonNull Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public void setTextEventListener(TextEventListener l) {
        textEventListener = l;
    }

    public void initInflate() {
        inflate(getContext(), R.layout.dialog_text, this);
    }

    public void initInstance() {
        text_input = findViewById(R.id.text_input);

        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textEventListener != null) {
                    // Leading and trailing spaces are cut, so input of only spaces arrives as an
                    // empty string.
                    textEventListener.onSendClick(text_input.getText().toString().trim());
                }
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textEventListener != null) {
                    textEventListener.onCloseClick();
                }
            }
        });
    }

    /**
     * Works only after initInstance has found the field, which the constructor already does.
     */
    public void setHint(String hint) {
        text_input.setHint(hint);
    }
}
