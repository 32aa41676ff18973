/*
 * A single notification row with a message and an action button. setData fills both from the
 * notification type: invite rows show the sender's name and the game code, and friend rows show a
 * friend request from the sender. NotificationAdapter reads the button by id to attach the click
 * handler.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenex.rockmountain.api.RMNotification;

public class NotificationViewGroup extends FrameLayout {

    // Fields

    private TextView text_message;
    private Button btn_action;

    // Method

    public NotificationViewGroup(Context context) {
        super(context);

        initInflate();
        initInstance();
    }

    public NotificationViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initInflate();
        initInstance();
    }

    public NotificationViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initInflate();
        initInstance();
    }

    public NotificationViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initInflate();
        initInstance();
    }

    public void initInflate() {
        // Inflates item_notification into this view; initInstance looks up the message text and
        // action button afterwards.
        inflate(getContext(), R.layout.item_notification, this);
    }

    public void initInstance() {
        text_message = findViewById(R.id.text_message);
        btn_action = findViewById(R.id.btn_action);
    }

    /**
     * Only invite and friend are handled. For any other type the row keeps the text it already
     * had, which for a recycled row comes from an earlier notification.
     */
    public void setData(RMNotification n) {

        if (n.type.equals("invite")) {
            text_message.setText(n.sendername + " ชวนเล่นเกม " + n.code);
            btn_action.setText("เข้าร่วม");
        }
        else if (n.type.equals("friend")) {
            text_message.setText(n.sendername + " ต้องการเป็นเพื่อนกับคุณ");
            btn_action.setText("+ เพิ่มเพื่อน");
        }
    }

}
