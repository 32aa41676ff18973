/*
 * A reusable message panel that inflates dialog_message into itself. It exposes setText for the
 * message and setButton for the OK label, and forwards OK and close clicks to an optional
 * MessageEventListener. Every constructor calls initInflate before initInstance, because the child
 * lookups in initInstance need the inflated layout to exist.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

public class MessageDialog extends FrameLayout {

    // Fields

    public interface MessageEventListener extends EventListener {
        public void onOkClick();
        public void onCloseClick();
    }

    /**
     * Stays null until setTextEventListener is called; clicks made before that are ignored.
     */
    private MessageEventListener messageEventListener = null;
    private TextView textView1;
    private Button btn_send;
    private ImageButton btn_close;

    // Method

    public MessageDialog(@NonNull Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public MessageDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initInflate();
        initInstance();
    }

    public MessageDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initInflate();
        initInstance();
    }

    public MessageDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initInflate();
        initInstance();
    }

    public void setTextEventListener(MessageEventListener l) {
        messageEventListener = l;
    }

    public void initInflate() {
        // Passing this as the root attaches the inflated layout as children of this FrameLayout.
        inflate(getContext(), R.layout.dialog_message, this);
    }

    public void initInstance() {
        textView1 = findViewById(R.id.textView1);
        // The field named btn_send is bound to the view with id btn_ok, and its clicks call
        // onOkClick.
        btn_send = findViewById(R.id.btn_ok);
        btn_close = findViewById(R.id.btn_close);

        btn_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageEventListener != null) {
                    messageEventListener.onOkClick();
                }
            }
        });

        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageEventListener != null) {
                    messageEventListener.onCloseClick();
                }
            }
        });
    }

    /**
     * Requires initInstance to have run; every constructor guarantees this.
     */
    public void setText(String txt) {
        textView1.setText(txt);
    }

    public void setButton(String txt) {
        btn_send.setText(txt);
    }
}
