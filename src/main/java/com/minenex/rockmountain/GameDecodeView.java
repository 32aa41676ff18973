/*
 * A timed picture-and-word guessing game view. It picks a random page of the current game module,
 * draws that page's bitmap and a row of blank slots for the page name, and shows three buttons:
 * type an answer, reveal a character, and skip. In single-player mode, skipGame chooses the next
 * page and asks the listener for its image. startGame then runs a one-second countdown through
 * mHandler until time runs out and the listener receives the score. In multiplayer mode, the same
 * actions become TokClient messages: the host picks pages and broadcasts "loadpage", and
 * onUpdateMessage applies every incoming message. The shared flags m_isStart, m_isLoading and
 * m_ansCounter decide both what onDraw shows and whether onTouchEvent reacts.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameModule;
import com.minenex.rockmountain.api.RMGameSession;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDecodeView extends View {
    private Context m_context;

    /**
     * Callbacks raised by the view. onShowKeyboard fires when the type-answer button is released.
     * onReqImage receives each newly chosen page index. onReqUsePoint receives (1, 0) from the
     * hint button and (3, 1) from the skip button. onEndGame receives the final score.
     */
    public interface GameListener {
        void onShowKeyboard();
        void onReqImage(int imageIndex);
        void onReqUsePoint(int pointAmount, int hintIndex);
        void onEndGame(int score);
    }

    /**
     * May stay null; every call site checks for null before calling it.
     */
    private GameListener m_callback = null;

    /**
     * Length of a game in ticks of one second, and the divisor that maps the remaining time onto
     * the 30 segments of the time bar.
     */
    private int MAX_TIMECOUNTER = 90;

    /**
     * Public and read on every draw, size change and touch. It moves page choice and scoring onto
     * TokClient messages and reserves the bottom 2w/3 of the view's height in multiplayer.
     */
    public  boolean         m_isMulti       = false;
    /**
     * True once the countdown has been scheduled; before that onDraw shows only the dimmed loading
     * screen and touches are ignored.
     */
    private boolean         m_isStart       = false;
    /**
     * Set from the moment a new page is chosen until startGame or a "startgame" message clears it.
     * While set, the picture and touches are suppressed.
     */
    private boolean         m_isLoading     = false;
    private boolean         m_isCorrect     = false;
    private int             m_page_index    = 0;
    /**
     * init sets this to -1, so the first skipGame raises it to 0 and onDraw shows question number
     * 1.
     */
    private int             m_page_count    = 0;

    /**
     * Seconds left. The tick keeps decrementing past zero down to -3, so it can be negative during
     * the time-up screen.
     */
    private int m_ansCounter = 0;
    private int m_score      = 0;
    /**
     * Button held down: 200 type answer, 201 hint, 202 skip, -1 none. onDraw uses it to draw the
     * pressed look.
     */
    private int m_clickBtnInx= -1;
    /**
     * Number of answer slots revealed on the current page; reset to 0 whenever a new page is
     * chosen.
     */
    private int m_moreHint   = 0;
    /**
     * Slot count of the current answer, set inside drawHint during onDraw. onTouchEvent therefore
     * uses the value from the last frame drawn.
     */
    private int m_hintCharCount = 0;

    private Bitmap m_btnHint1Bmp;
    private Bitmap m_btnHint3Bmp;

    private Paint m_darkBlendPaint;
    private Paint m_txtPaint;
    private Paint m_grayPaint;
    private Paint m_linePaint;
    private Paint m_fillPaint;
    private Paint m_whitePaint;

    public GameDecodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        final float scale = getResources().getDisplayMetrics().density;

        m_btnHint1Bmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint1);
        m_btnHint3Bmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint3);

        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(0xff000000);
        m_darkBlendPaint.setAlpha(0x80);

        m_whitePaint = new Paint();
        m_whitePaint.setColor(0xffffffff);

        m_grayPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final float f = 0.6f;
        // Multiplies red, green and blue by 0.6 and keeps alpha, so bitmaps drawn with m_grayPaint
        // appear darker when their button is pressed.
        cm.set(new float[] {
            f, 0f, 0f, 0f, 0f,
            0f, f, 0f, 0f, 0f,
            0f, 0f, f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f, });
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        m_fillPaint = new Paint();
        m_fillPaint.setColor(0xff000000);

        m_linePaint = new Paint();
        m_linePaint.setColor(0xff000000);
        m_linePaint.setStyle(Paint.Style.STROKE);

        m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(
                m_context.getAssets(), "fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xffd3c67e);
        // Each draw helper sets its own size before measuring, so this starting size is
        // overwritten on first use.
        m_txtPaint.setTextSize(32f * getResources().getDisplayMetrics().density);
   }

    public void setGameListener(GameListener callback) {
        m_callback = callback;
    }

    /**
     * Resets per-game state, leaving m_ansCounter for startGame to reset. Single-player mode
     * immediately picks the first page, raising m_page_count from -1 to 0 and requesting its
     * image. Multiplayer waits for messages.
     */
    public void init() {
        m_isStart   = false;
        m_score     = 0;
        m_clickBtnInx = -1;
        m_isLoading = false;
        m_isCorrect = false;
        m_page_count = -1;
        m_page_index    = 0;
        m_moreHint   = 0;

        if(!m_isMulti) {
            skipGame(false);
        }
    }

    /**
     * Removes the pending countdown tick so no more ticks run.
     */
    public void destroy() {
        mHandler.removeCallbacks(mCounterTick);
    }

    public void startGame() {
        // Once the game has started and time is up, further calls do nothing.
        if(m_isStart && m_ansCounter <= 0) return;

        if(m_isMulti) {
            if(TokClient.getInstance().mIsHost) {
                // Only the host sends "startgame". The countdown itself starts when that message
                // is handled in onUpdateMessage.
                TokClient.getInstance().sendJSONObj("startgame", -1, null);
            }
        } else {
            // The timer is started only once per game. Later calls, one per loaded page, only
            // clear m_isLoading so the new picture appears.
            if(!m_isStart) {
                m_isStart = true;
                m_ansCounter = MAX_TIMECOUNTER;
                mHandler.postDelayed(mCounterTick, 1000);
            }
            m_isLoading = false;
        }
    }

    /**
     * Wrong answers are ignored silently. A correct answer must exactly match the page name.
     */
    public void checkAns(String ans) {
        if(m_ansCounter <= 0) return;

        RMGameSession session   = RMApi.GetApi().m_gameSession;
        RMGameModule module     = RMApi.GetApi().m_gameTypes.get(session.game_index).gameModules.get(session.game_module_index);

        if(module.gamePages.get(m_page_index).name.equals(ans)) {
            // Each correct answer adds 10 to the local score, in both modes.
            m_score += 10;

            if(m_isMulti) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isCorrect", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TokClient.getInstance().sendJSONObj("skipgame", -1, jsonObject);
            } else {
                skipGame(true);
            }
        }
    }

    /**
     * Multiplayer marks every user with isready 2 on each client. Only the host draws a new page
     * index that differs from the current one, counts it and broadcasts it. A non-host client
     * waits for the "loadpage" message instead.
     */
    public void skipGame(boolean isCorrect) {
        if(m_isMulti) {
            for(int u = 0, ulen = TokClient.getInstance().mUsers.size(); u < ulen; u++) {
                TokClient.TUser tUser = TokClient.getInstance().mUsers.get(u);
                tUser.isready = 2;
            }
            if(TokClient.getInstance().mIsHost) {
                RMGameSession session = RMApi.GetApi().m_gameSession;
                RMGameModule module = RMApi.GetApi().m_gameTypes.get(session.game_index).gameModules.get(session.game_module_index);

                int r = m_page_index;
                // Redraws until the index differs from the previous one. For example, if the
                // current page is 3 and nextInt returns 3, it draws again.
                while((m_page_index = new Random().nextInt(module.gamePages.size())) == r) {}

                m_page_count++;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("page_index", m_page_index);
                    jsonObject.put("page_count", m_page_count);
                    jsonObject.put("isCorrect", isCorrect);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The host sets m_isLoading here; other clients set it when "loadpage" arrives.
                m_isLoading = true;
                TokClient.getInstance().sendJSONObj("loadpage", -1, jsonObject);
            }

        } else {
            RMGameSession session = RMApi.GetApi().m_gameSession;
            RMGameModule module = RMApi.GetApi().m_gameTypes.get(session.game_index).gameModules.get(session.game_module_index);

            int r = m_page_index;
            // Same rule as the host: the next page is never the one just shown.
            do { m_page_index = new Random().nextInt(module.gamePages.size()); } while (m_page_index == r);

            m_moreHint = 0;
            m_page_count++;
            m_isLoading = true;
            // Remembered so onDraw can show the correct-answer screen while the next image loads.
            m_isCorrect = isCorrect;
            if(m_callback != null) m_callback.onReqImage(m_page_index);
        }
    }

    // pointAmount 0 -> show one more character
    //             1 -> skip card
    public void usePoint(int pointAmount) {
        // The 0 and 1 codes match the hintIndex values that onTouchEvent passes to onReqUsePoint
        // for the hint and skip buttons.
        if(pointAmount == 0) {
            m_moreHint++;
            // Only a redraw is needed: drawHint reveals m_moreHint slots on every frame.
            invalidate();

        } else if(pointAmount == 1) {
            if(!m_isMulti) {
                skipGame(false);

            } else {
                JSONObject json2 = new JSONObject();
                try {
                    json2.put("isCorrect", false);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                // A multiplayer skip goes through the message channel so that it reaches skipGame
                // on each client that handles "skipgame".
                TokClient.getInstance().sendJSONObj("skipgame", -1, json2);
            }
        }
    }

    /**
     * Dispatches by message name; jdata is read only for "loadpage" and "skipgame".
     */
    public void onUpdateMessage(String msg, JSONObject jdata) {
        if(msg.equals("ready2start")) {
            // Resets each user's score to -1, the "not yet sent" marker tested by "sendscore". It
            // stops at the first user whose isready is not 2.
            boolean isAllReady = true;
            for(int u = 0, ulen = TokClient.getInstance().mUsers.size(); u < ulen; u++) {
                TokClient.TUser tUser = TokClient.getInstance().mUsers.get(u);
                tUser.score = -1;
                if(tUser.isready != 2) { isAllReady = false; break; }
            }

            // When everyone is ready, the host picks and broadcasts a page; other clients only
            // mark users as ready again.
            if(isAllReady) skipGame(false);

        } else if(msg.equals("loadpage")) {
            try {
                // If a key is missing, the exception skips the assignments after it, so those
                // fields keep their old values.
                m_page_count= jdata.getInt("page_count");
                m_page_index= jdata.getInt("page_index");
                m_isCorrect = jdata.getBoolean("isCorrect");
            } catch(JSONException e) {
                e.printStackTrace();
            }

            m_moreHint = 0;
            m_isLoading = true;
            if(m_callback != null) m_callback.onReqImage(m_page_index);

        } else if(msg.equals("ready2start2")) {
            boolean isAllReady = true;
            for(int u = 0, ulen = TokClient.getInstance().mUsers.size(); u < ulen; u++) {
                TokClient.TUser tUser = TokClient.getInstance().mUsers.get(u);
                if(tUser.isready != 3) isAllReady = false;
            }
            // startGame only broadcasts "startgame" on the host, so this acts only there.
            if(isAllReady) startGame();

        } else if(msg.equals("startgame")) {
            // Starts the countdown once per game, mirroring the single-player branch of startGame.
            if(!m_isStart) {
                m_ansCounter = MAX_TIMECOUNTER;
                mHandler.postDelayed(mCounterTick, 1000);
                m_isStart = true;
            }
            // Clears loading for every page after the first, letting the new picture show.
            m_isLoading = false;

        } else if(msg.equals("skipgame")) {
            try {
                skipGame(jdata.getBoolean("isCorrect"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(msg.equals("sendscore")) {
            boolean isAllSend = true;
            for(int u = 0, ulen = TokClient.getInstance().mUsers.size(); u < ulen; u++) {
                TokClient.TUser tUser = TokClient.getInstance().mUsers.get(u);
                // -1 means that user's score has not arrived yet; ready2start set this marker.
                if(tUser.score == -1) isAllSend = false;
            }
            if(isAllSend) {
                // The listener gets only this client's own score.
                if(m_callback != null) m_callback.onEndGame(m_score);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the view does not take the gesture at all.
        if(!m_isStart || m_isLoading || m_ansCounter <= 0) return false;

        final float x = event.getX();
        final float y = event.getY();

        final float scale = getResources().getDisplayMetrics().density;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            m_clickBtnInx = -1;

            // These rectangles must match the button positions drawn in onDraw: 50–75 dp below the
            // picture in multiplayer, and 130–170 dp in single-player.
            if(m_isMulti) {
                if(new RectF(
                        m_x + 0.5f * m_w - 160f * scale, m_y + m_h + 50f * scale,
                        m_x + 0.5f * m_w - 55f * scale,  m_y + m_h + 75f * scale).contains(x, y)) { m_clickBtnInx = 200; }

                else if(m_moreHint < m_hintCharCount &&
                        new RectF(
                                m_x + 0.5f * m_w - 50f * scale, m_y + m_h + 50f * scale,
                                m_x + 0.5f * m_w + 50f * scale, m_y + m_h + 75f * scale).contains(x, y)) { m_clickBtnInx = 201; invalidate(); return true; }

                else if(new RectF(
                        m_x + 0.5f * m_w + 55f * scale,  m_y + m_h + 50f * scale,
                        m_x + 0.5f * m_w + 155f * scale, m_y + m_h + 75f * scale).contains(x, y)) { m_clickBtnInx = 202; }

            } else {
                if(new RectF(
                        m_x + 0.5f * m_w - 160f * scale, m_y + m_h + 130f * scale,
                        m_x + 0.5f * m_w - 55f * scale,  m_y + m_h + 170f * scale).contains(x, y)) { m_clickBtnInx = 200; }

                else if(m_moreHint < m_hintCharCount &&
                        new RectF(
                                m_x + 0.5f * m_w - 50f * scale, m_y + m_h + 130f * scale,
                                m_x + 0.5f * m_w + 50f * scale, m_y + m_h + 170f * scale).contains(x, y)) { m_clickBtnInx = 201; invalidate(); return true; }

                else if(new RectF(
                        m_x + 0.5f * m_w + 55f * scale,  m_y + m_h + 130f * scale,
                        m_x + 0.5f * m_w + 155f * scale, m_y + m_h + 170f * scale).contains(x, y)) { m_clickBtnInx = 202; }
            }

            // A down event that hits no button still returns true below, so the view keeps
            // receiving that gesture.
            break;

        case MotionEvent.ACTION_UP:
            // The action fires for the button pressed on down, wherever the finger is lifted.
            if(m_clickBtnInx == 200) {
                if(m_callback  != null) m_callback.onShowKeyboard();

            } else if(m_clickBtnInx == 201) {
                if(m_callback != null) m_callback.onReqUsePoint(1, 0);

            } else if(m_clickBtnInx == 202) {
                if(m_callback != null) m_callback.onReqUsePoint(3, 1);
            }

            m_clickBtnInx = -1;
            break;

        // Moves and other actions are not consumed.
        default:
            return false;
        }

        invalidate();
        return true;
    }

    /**
     * Draws an outlined button. With only text, the text is centred. With only a bitmap, the
     * bitmap is scaled by bmpScale and centred. With both, the text and bitmap are centred as one
     * group: text on the left, a 10 dp gap, then the bitmap. isActive means pressed, which dims
     * the colours and darkens the bitmap.
     */
    private void drawButton(Canvas canvas, String txt, float left, float top, float width, float height, Bitmap bmp, boolean isActive,
            float cornerRadius, float bmpScale) {

        m_linePaint.setColor(isActive? 0x88d3c67e : 0xffd3c67e);

        if(cornerRadius == 0) canvas.drawRect(left, top, left + width, top + height, m_linePaint);
        else                  canvas.drawRoundRect(new RectF(left, top, left + width, top + height), cornerRadius, cornerRadius, m_linePaint);

        if(bmp == null) {
            drawTextAlign(canvas, txt, isActive? 0x88d3c67e : 0xffd3c67e, 24, left + 0.5f * width, top + 0.5f * height, 0);

        } else {
            if(txt == null) {
                final Rect mR1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                final Rect mR2 = new Rect(
                        (int)(                           left + (width - bmp.getWidth() * bmpScale) * 0.5f),
                        (int)(top + (height - bmp.getHeight()* bmpScale) * 0.5f),
                        (int)(                           left + (width + bmp.getWidth() * bmpScale) * 0.5f),
                        (int)(top + (height + bmp.getHeight()* bmpScale) * 0.5f)
                );

                canvas.drawBitmap(bmp, mR1, mR2, isActive? m_grayPaint : m_whitePaint);

            } else {
                final float scale = getResources().getDisplayMetrics().density;

                Rect r = new Rect();
                m_txtPaint.setColor(isActive? 0x88d3c67e : 0xffd3c67e);
                m_txtPaint.setTextSize(24f * getResources().getDisplayMetrics().density);
                m_txtPaint.getTextBounds(txt, 0, txt.length(), r);

                // Example at density 1: width 100, a 40 px bitmap at 0.5 (20 px) and 50 px of text
                // give contentWidth 80. The text starts at left+10, and the bitmap spans left+70
                // to left+90.
                final float contentWidth = 10f * scale + bmp.getWidth() * bmpScale + r.width();

                canvas.drawBitmap(bmp,
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new Rect(
                                (int)(                           left + width - bmp.getWidth() * bmpScale - 0.5f * (width - contentWidth)),
                                (int)(top + (height - bmp.getHeight() * bmpScale) * 0.5f),
                                (int)(                           left + width                             - 0.5f * (width - contentWidth)),
                                (int)(top + (height + bmp.getHeight() * bmpScale) * 0.5f)
                        ),
                        isActive? m_grayPaint : m_whitePaint);

                // The baseline sits half the text's ink height below the vertical centre.
                canvas.drawText(txt, left + 0.5f * (width - contentWidth), top + 0.5f * height + 0.5f * r.height(), m_txtPaint);
            }
        }
    }

    /**
     * Sets the picture panel (m_x, m_y, m_w, m_h). The panel is full width and 160 dp shorter than
     * the usable height, centred vertically, then capped to an 800:560 aspect. m_y is computed
     * before the cap. Example at density 2 in single-player: w 800, h 1600 gives m_h 1280 and m_y
     * 160, then the cap cuts m_h to 560 while m_y stays 160.
     */
    protected void onSizeChanged(int w, int h0, int oldw, int oldh) {
        super.onSizeChanged(w, h0, oldw, oldh);

        // Multiplayer leaves the bottom two thirds of the width's length for other content. onDraw
        // repeats this formula from the canvas size.
        final int h = m_isMulti? h0 - 2 * w / 3 : h0;

        Log.d("RockMountain", "onSizeChanged " + w + ", " + h);

        m_w = w;
        final float density = getResources().getDisplayMetrics().density;
        m_h = h - 160f * density;
        m_x = 0;
        m_y = (h - m_h) * 0.5f;

        if(m_h > m_w * 560f / 800f) m_h = m_w * 560f / 800f;
    }

    /**
     * @param alignment bit 1 : x is left; bit 2 (without bit 1) : x is right; 0 : x is center <br>
     *                  bit 4 : y is top; bit 8 (without bit 4) : y is the baseline; 0 : y is center
    */
    private void drawTextAlign(Canvas canvas, String text, int color, int textSize, float x, float y, int alignment) {
        // Alignment uses ink bounds from getTextBounds rather than advance width. For example,
        // centred text 100 px wide starts at x-50.
        Rect r = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(textSize * getResources().getDisplayMetrics().density);
        m_txtPaint.getTextBounds(text, 0, text.length(), r);

        if((alignment & 1) == 0) x -= (alignment & 2) != 0 ? r.width() : r.width()                  * 0.5f;
        if((alignment & 4) != 0)   y += r.height();
        else if((alignment & 8) == 0) y += r.height() * 0.5f;

        canvas.drawText(text, x, y, m_txtPaint);
    }

    /**
     * One entry per character of the answer. null marks a blank slot; any other entry is a
     * character drawn over the preceding slot.
     */
    private ArrayList<String> m_hints = new ArrayList<>();
    /**
     * The characters that own a slot, in slot order.
     */
    private ArrayList<String> real_hints = new ArrayList<>();
    /**
     * For each slot, the revealed character, or "" while hidden.
     */
    private ArrayList<String> current_hints = new ArrayList<>();

    /**
     * Splits the answer into slots by measuring its width at a fixed size of 15 px, one character
     * at a time. A character that widens the text by more than 2 px gets its own blank slot. A
     * character that adds 2 px or less shares the previous slot. It then reveals hintNum slots and
     * draws the row centred on x0 with baseline y0.
     */
    private void drawHint(Canvas canvas, String txt, int color, int textSize, float x0, float y0, int hintNum) {
        m_linePaint.setColor(color);

        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(15);

        Rect oldR = new Rect(0, 0, 0, 0);
        m_hints.clear();
        real_hints.clear();
        current_hints.clear();
        int charCount = 0;
        for(int c = 1; c <= txt.length(); c++) {
            Rect newR = new Rect();
            m_txtPaint.getTextBounds(txt, 0, c, newR);

            if(Math.abs(newR.width() - oldR.width()) > 2) {
                m_hints.add(null);
                real_hints.add("" + txt.charAt(c - 1));
                current_hints.add("");
                charCount++;
            } else {
                m_hints.add("" + txt.charAt(c - 1));
            }

            oldR = newR;
        }

        // onTouchEvent and onDraw compare m_moreHint against this to hide the hint button once
        // every slot is shown.
        m_hintCharCount = charCount;

        // Reveals slots in a fixed order, so redraws show the same ones. Hint h starts at (57 +
        // 7h) mod charCount and moves forward to the next hidden slot. Example with 5 slots: slots
        // 2, 4, then 1. The inner loop needs a hidden slot, so hintNum must not exceed charCount.
        for(int h = 0; h < hintNum; h++) {
            int r = (57 + (h * 7)) % charCount;
            while (current_hints.get(r).length() > 0) {
                r++;
                r %= charCount;
            }
            current_hints.set(r, real_hints.get(r));
        }

        final float density = getResources().getDisplayMetrics().density;

        m_txtPaint.setTextSize(textSize * density);
        // Each slot is textSize*density wide, so this starts the row half the total slot width
        // left of x0.
        float x = x0 - 0.5f * textSize * density * charCount;
        int hintInx = 0;
        for(int m = 0; m < m_hints.size(); m++) {
            String s = m_hints.get(m);
            if(s == null) {
                // Draws the underline from 5% to 95% of the slot width, with a revealed character
                // placed 30% into the slot.
                canvas.drawLine(x + 0.05f * textSize * density, y0, x + 0.95f * textSize * density, y0, m_linePaint);

                if(current_hints.get(hintInx).length() > 0) {
                    canvas.drawText(current_hints.get(hintInx), x + 0.30f * textSize * density, y0, m_txtPaint);
                }
                x += textSize * density; hintInx++; continue;
            }
            // x has already moved past the slot this character belongs to, so -0.3 of a slot
            // places it back over that slot. x is not advanced here.
            canvas.drawText(s, x - 0.3f * textSize * density, y0, m_txtPaint);
        }
    }

    // resizedMode: 0 = stretch to the destination, 1 = original size centered,
    //              2 = fit inside, 3 = fill and crop, 4 = fit width, 5 = fit height
    private void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint, float destBx, float destBy, float destBWidth, float destBHeight,
            int resizedMode) {
        // Uses the whole bitmap as the source, 0..1 in both directions.
        drawBitmap(canvas, bitmap, paint, destBx, destBy, destBWidth, destBHeight, 0, 0, 1, 1, resizedMode);
    }

    // srcLeft, srcTop, srcRight, srcBottom are fractions (0..1) of the bitmap size
    private void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint, float destBx, float destBy, float destBWidth, float destBHeight,
            float srcLeft, float srcTop, float srcRight, float srcBottom,
            int resizedMode) {

        // Computes the drawn size dW×dH for the mode. A negative offset means the image overflows
        // the destination; it is turned into a narrower source range so the drawn part still fills
        // the destination. A positive offset shrinks the destination and shifts it to centre the
        // image.
        final float bW = bitmap.getWidth();
        final float bH = bitmap.getHeight();

        // Float.MAX_VALUE as a destination size means the bitmap's own size.
        float width         = destBWidth  == Float.MAX_VALUE ? bW : destBWidth;
        float height        = destBHeight == Float.MAX_VALUE ? bH : destBHeight;

        float left          = destBx;
        float top           = destBy;

        PointF tl           = new PointF(srcLeft,  srcTop);
        PointF rb           = new PointF(srcRight, srcBottom);

        if(resizedMode != 0) {
            float dW;
            float dH;
            float offX;
            float offY;

            if(resizedMode == 1) {
                dW = bW;
                dH = bH;

                offX    = (width - dW) * 0.5f;
                offY    = (height- dH) * 0.5f;

            } else {
                boolean isFitHeight = true;
                if(resizedMode == 4)      isFitHeight = false;
                else if(resizedMode != 5) {
                    // Compares aspect ratios without dividing: true when the destination is wider
                    // than the bitmap, so fitting uses the height. Mode 3 inverts this so the
                    // image covers the destination.
                    isFitHeight = width * bH > height * bW;
                    if(resizedMode == 3) isFitHeight = !isFitHeight;
                }

                if(isFitHeight) {
                    dW   = height * bW / bH;
                    dH   = height;
                    offX = (width - dW) * 0.5f;
                    offY = 0;

                } else {
                    dW   = width;
                    dH   = width * bH / bW;
                    offX = 0;
                    offY = (height - dH) * 0.5f;
                }
            }

            // Example, mode 3, 400×200 bitmap into 200×200: dW is 400, so offX is -100. leftRatio
            // is 0.25 and rightRatio 0.75, so source pixels 100–300 are drawn. In mode 2 the same
            // bitmap becomes 200×100, drawn 50 below the top.
            if(offX < 0) { // crop the source horizontally to the destination width

                final float tw  = -offX;
                final float leftRatio = tw / dW;
                final float rightRatio = (tw + width) / dW;

                // Interpolates inside the current source range, so a sub-range given by the caller
                // is narrowed rather than replaced.
                final float newLeft = tl.x * (1 - leftRatio) + rb.x * leftRatio;
                final float newRight = tl.x * (1 - rightRatio) + rb.x * rightRatio;

                tl.x = newLeft;
                rb.x = newRight;

                offX = 0;
            } else {
                width = dW;
            }

            if(offY < 0) { // crop the source vertically to the destination height

                final float th  = -offY;
                final float topRatio = th / dH;
                final float bottomRatio = (th + height) / dH;

                final float newTop = tl.y * (1 - topRatio) + rb.y * topRatio;
                final float newBottom = tl.y * (1 - bottomRatio) + rb.y * bottomRatio;

                tl.y = newTop;
                rb.y = newBottom;

                offY = 0;
            } else {
                height = dH;
            }

            left += offX;
            top  += offY;
        }

        // Source fractions are truncated to whole pixels.
        canvas.drawBitmap(bitmap,
                new Rect((int)(tl.x * bW), (int)(tl.y * bH), (int)(rb.x * bW), (int)(rb.y * bH)),
                new RectF(left, top, left + width, top + height), paint);
    }

    /**
     * Picture panel in view pixels, set by onSizeChanged and shared by onDraw and onTouchEvent.
     * m_x is always 0.
     */
    private float m_x = 0;
    private float m_y = 0;
    private float m_w = 0;
    private float m_h = 0;

    /**
     * Chooses one of three screens. Before the start it shows a dimmed overlay with a loading
     * message. While m_ansCounter is negative (-1 or -2 before the tick ends the game) it shows
     * the time-up panel with the score. Otherwise it shows the question. At exactly 0 the question
     * is still drawn, but touches are blocked.
     */
    public void onDraw(Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        int w = canvas.getWidth();
        int h0= canvas.getHeight();
        final int h = m_isMulti ? h0 - 2 * w / 3 : h0;

        if(!m_isStart) {
            canvas.drawRect(0, 0, w, h, m_darkBlendPaint);

            drawTextAlign(canvas, "กำลังโหลดข้อมูล", 0xffd3c67e, 48, 0.5f * w, 0.5f * h, 0);

        } else if(m_ansCounter < 0) {
            canvas.save();
            canvas.translate(m_x, m_y);

            m_fillPaint.setColor(0xff000000);
            canvas.drawRect(0, 0, m_w, m_h, m_fillPaint);

            drawTextAlign(canvas, "หมดเวลา", 0xffa72829, 32, 0.5f * w, 0.2f * m_h, 0);

            drawTextAlign(canvas, "" + m_score, 0xffd3c67e, 48, 0.5f * w, 0.4f * m_h, 0);
            drawTextAlign(canvas, "คะแนนของคุณ", 0xffd3c67e, 24, 0.5f * w, 0.7f * m_h, 0);

            canvas.restore();

        } else {
            RMGameSession session = RMApi.GetApi().m_gameSession;
            RMGameModule module = RMApi.GetApi().m_gameTypes.get(session.game_index).gameModules.get(session.game_module_index);

            drawTextAlign(canvas, "ข้อ " + (m_page_count + 1), 0xffd3c67e, 32, 0.5f * w, 45f * density, 0);

            canvas.save();
            canvas.translate(m_x, m_y);

            m_fillPaint.setColor(0xff000000);
            canvas.drawRect(0, 0, m_w, m_h, m_fillPaint);

            // While the next page loads, the panel stays black. After a correct answer it also
            // shows the updated score.
            if(m_isLoading) {
                if(m_isCorrect) {
                    drawTextAlign(canvas, "ถูกต้อง", 0xffd3c67e, 32, 0.5f * w, 0.2f * m_h, 0);

                    drawTextAlign(canvas, "" + m_score, 0xffd3c67e, 48, 0.5f * w, 0.4f * m_h, 0);
                    drawTextAlign(canvas, "คะแนนของคุณ", 0xffd3c67e, 24, 0.5f * w, 0.7f * m_h, 0);
                }

            } else {
                Bitmap b = module.gamePages.get(m_page_index).firstBmp;
                if(b != null) {
                    drawBitmap(canvas, b, m_whitePaint, 0, 0, m_w, m_h, 2);
                }

                if(!module.gamePages.get(m_page_index).gameHints.isEmpty()) {
                    // Draws the first hint's text with a suffix, top-aligned 10 dp below the
                    // panel's top edge.
                    drawTextAlign(canvas, module.gamePages.get(m_page_index).gameHints.get(0).hint + " พยางค์", 0xffffffff, 24, 0.5f * m_w, 10f * density, 4);
                }
            }

            // Integer scaling of the remaining time to 0..30 segments: 90 s gives 30, 45 s gives
            // 15, and 2 s gives 0.
            final int counterSize = m_ansCounter * 30 / MAX_TIMECOUNTER;

            // Draw Count
            final float w2 = 273f * density;
            // 30 segments of 9 dp plus a 3 dp margin fill the 273 dp frame.
            final float h2 = 25 * density;
            final float x2 = (w - w2) * 0.5f;
            final float y2 = m_h - 30f * density;

            m_linePaint.setColor(0xff888888);
            canvas.drawRect(x2, y2, x2 + w2, y2 + h2, m_linePaint);

            final float[] hsv = new float[] {0f, 0.8f, 1.0f};

            for(int d = 0; d < counterSize; d++) {
                // Hue rises 4 degrees per segment, from red at the left to 116 at the right. The
                // bar shrinks from the right, so less time leaves only the redder part.
                hsv[0] = (float)d * 120 / 30;
                m_fillPaint.setColor(Color.HSVToColor(hsv));
                canvas.drawRect(x2 + (d * 9 + 3) * density, y2 + 3 * density, x2 + (d * 9 + 9) * density, y2 + 22 * density, m_fillPaint);
            }

            canvas.restore();

            if(m_isMulti) {
                // The answer slots and buttons sit below the panel. Their y offsets must stay in
                // step with the hit rectangles in onTouchEvent.
                drawHint(canvas, module.gamePages.get(m_page_index).name, 0xffd3c67e, 28, m_x + 0.5f * m_w, m_y + m_h + 30f * density, m_moreHint);

                drawButton(canvas, "พิมพ์คำตอบ", m_x + 0.5f * m_w - 160f * density, m_y + m_h + 50f * density, 105f * density, 25f * density, null, m_clickBtnInx == 200, 0, 1);

                // Uses m_hintCharCount just updated by drawHint above, so the button disappears on
                // the same frame the last slot is revealed.
                if(m_moreHint < m_hintCharCount)
                    drawButton(canvas, "ตัวช่วย", m_x + 0.5f * m_w - 50f * density, m_y + m_h + 50f * density, 100f * density, 25f * density, m_btnHint1Bmp, m_clickBtnInx == 201, 0, 0.5f);

                drawButton(canvas, "ข้าม",    m_x + 0.5f * m_w + 55f * density, m_y + m_h + 50f * density, 100f * density, 25f * density, m_btnHint3Bmp, m_clickBtnInx == 202, 0, 0.5f);

            } else {
                drawTextAlign(canvas, "กรอกคำตอบ", 0xffd3c67e, 32, 0.5f * w, m_y + m_h + 35f * density, 0);

                drawHint(canvas, module.gamePages.get(m_page_index).name, 0xffd3c67e, 28, m_x + 0.5f * m_w, m_y + m_h + 90f * density, m_moreHint);

                drawButton(canvas, "พิมพ์คำตอบ", m_x + 0.5f * m_w - 160f * density, m_y + m_h + 130f * density, 105f * density, 40f * density, null, m_clickBtnInx == 200, 0, 1);

                if(m_moreHint < m_hintCharCount)
                    drawButton(canvas, "ตัวช่วย", m_x + 0.5f * m_w - 50f * density, m_y + m_h + 130f * density, 100f * density, 40f * density, m_btnHint1Bmp, m_clickBtnInx == 201, 0, 0.8f);

                drawButton(canvas, "ข้าม",    m_x + 0.5f * m_w + 55f * density, m_y + m_h + 130f * density, 100f * density, 40f * density, m_btnHint3Bmp, m_clickBtnInx == 202, 0, 0.8f);
            }
        }
    }

    /**
     * Bound to the main looper, so ticks run on the UI thread where invalidate and the view's
     * state are used.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each tick redraws and takes one second off. Going from 0 to -3 takes three more ticks,
     * keeping the time-up screen up until the game ends. At -3 the tick stops rescheduling itself.
     */
    private Runnable mCounterTick = new Runnable() {
        public void run() {
            invalidate();

            m_ansCounter--;

            if(m_ansCounter <= -3) { // IF TIME OUT
                // Multiplayer does not end the game here: the score is sent, and onEndGame follows
                // in onUpdateMessage once every user's score has arrived.
                if(m_isMulti) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("score", m_score);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TokClient.getInstance().sendJSONObj("sendscore", -1, jsonObject);

                } else {
                    if(m_callback != null) m_callback.onEndGame(m_score);
                }

            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };
}
