/*
 * A layout that inflates itself to show one game's rule text and reports taps on its close button
 * to a listener. Every constructor inflates first and then calls initInstance, because
 * initInstance looks up the button in the inflated layout. setGameId picks the rule string for ids
 * 0 to 8, and any other id leaves the text as it was.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.EventListener;

public class GameRuleDialog extends FrameLayout {

    // Constructors
    public GameRuleDialog(@NonNull Context context) {
        super(context);
        initInflate();
        initInstance();
    }

    public GameRuleDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initInflate();
        initInstance();
    }

    public GameRuleDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInflate();
        initInstance();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GameRuleDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initInflate();
        initInstance();
    }

    // Listener
    public interface GameRuleEventListener extends EventListener {
        void onCloseClick();
    }

    // Fields
    private GameRuleEventListener gameRuleEventListener = null;
    /**
     * Stays 0 until setGameId is called; the rule text does not follow this field, only setGameId
     * changes the text.
     */
    public int m_game_id = 0;

    // Methods
    public void setGameRuleEventListener (GameRuleEventListener gameRuleEventListener) {
        this.gameRuleEventListener = gameRuleEventListener;
    }
    /**
     * For example, setGameId(2) shows txt_g_rule_imgdiff, the same id that the image-comparison
     * game sends to its end screens. An id outside 0 to 8 stores the id but keeps the old text.
     */
    public void setGameId(int game_id) {
        m_game_id = game_id;
        TextView text_rule = findViewById(R.id.text_rule);
        switch (m_game_id) {
        case 0: text_rule.setText(R.string.txt_g_rule_draw);break;
        case 1: text_rule.setText(R.string.txt_g_rule_bottle);break;
        case 2: text_rule.setText(R.string.txt_g_rule_imgdiff);break;
        case 3: text_rule.setText(R.string.txt_g_rule_decode);break;
        case 4: text_rule.setText(R.string.txt_g_rule_cap);break;
        case 5: text_rule.setText(R.string.txt_g_rule_hint);break;
        case 6: text_rule.setText(R.string.txt_g_rule_try);break;
        case 7: text_rule.setText(R.string.txt_g_rule_trap);break;
        case 8: text_rule.setText(R.string.txt_g_rule_swindle);break;
        }
    }

    public void initInflate() {
        // Attaches the layout as children of this view; it must run before any findViewById on it.
        inflate(getContext(), R.layout.dialog_game_rule, this);
    }

    public void initInstance() {
        Button btn_close = findViewById(R.id.btn_close);

        btn_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap on close does nothing, so the owner has to hide the
                // dialog itself.
                if (gameRuleEventListener != null) {
                    gameRuleEventListener.onCloseClick();
                }
            }
        });
    }
}
