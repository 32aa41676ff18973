/*
 * Runs a timed guessing round on a custom view. A random page name from the current game module is
 * shown with two buttons, and the right-hand button adds 10 points before another page is drawn. A
 * main-thread Handler counts m_counter down once a second from MAX_TIMECOUNTER, onDraw renders the
 * bar, page and buttons from it, and the round ends when it reaches -3. In single play init starts
 * the round at once, and the listener gets the score at the end. In multiplayer the host picks
 * each turn's player and sends startgame and skippage messages, which onUpdateMessage applies; a
 * received endgame makes the device reply with its score, and the listener fires once no user
 * score is -1. Button hit boxes use the geometry stored by onSizeChanged, so touches rely on it
 * having run.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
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
import com.minenex.rockmountain.tok.TokClient.TUser;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHintView extends View {
    /**
     * onEndGame gets the final score: after the countdown runs out in single play, or once every
     * user's score has arrived in multiplayer.
     */
    public interface GameListener {
        void onEndGame(int score);
    }

    private Context m_context = null;
    private GameListener m_callback = null;
    /**
     * Round length in ticks of one second; the progress bar maps it onto 30 cells.
     */
    private int MAX_TIMECOUNTER = 60;

    public boolean m_isMulti = false;

    // game
    private boolean m_isStart = false;
    private int m_page_num = 0;
    /**
     * Index into the module's gamePages; init sets it to -1 so the first nextPage can pick any
     * page.
     */
    private int m_page_index = 0;
    /**
     * Count of pages shown so far; it is sent along with m_page_index so every device has the same
     * value.
     */
    private int m_page_counter = 0;
    /**
     * user_id of the player whose turn it is, or -1 before the first turn.
     */
    private int m_player_id = -1;
    /**
     * Turns given out by the host; once it reaches the user count, the next startGame sends
     * endgame instead.
     */
    private int m_player_counter = 0;
    private int m_counter = 0;
    private int m_score = 0;

    /**
     * Button held since ACTION_DOWN: -1 for none, 200 for the left button, 201 for the right one.
     */
    private int m_clickBtnInx = -1;

    /**
     * Play area set by onSizeChanged; the buttons sit 10dp below m_y + m_h.
     */
    private float m_w = 0, m_h = 0, m_x = 0, m_y = 0;
    private Paint m_darkBlendPaint, m_gradPaint;
    private Bitmap m_checkBmp;
    private Paint m_whitePaint, m_grayPaint, m_fillPaint, m_linePaint, m_txtPaint;

    // ----------------------------------------------------------------------
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mCounterTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            --m_counter;
            // The counter goes below zero so the timeout text stays up for three more ticks before
            // the round ends or, in multiplayer, the next turn starts.
            if (m_counter <= -3) {
                m_counter = -3;
                if (m_isMulti) startGame();
                else {
                    if (m_callback != null) m_callback.onEndGame(m_score);
                }
            } else mHandler.postDelayed(this, 1000);
        }
    };

    public GameHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        float density = getResources().getDisplayMetrics().density;

        // bmp
        m_checkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chkbox_check);

        // alpha dark paint
        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(Color.BLACK);
        // Half-transparent black, drawn over the view while waiting for the round to start.
        m_darkBlendPaint.setAlpha(128);

        m_gradPaint = new Paint();

        m_whitePaint = new Paint();
        m_whitePaint.setColor(-1);

        m_grayPaint = new Paint();
        // The set call replaces the whole matrix, including the saturation just set. The resulting
        // filter scales red, green and blue to 60% and keeps alpha, dimming a pressed button's
        // icon.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        float lm = 0.6f;
        float[] mat = new float[]{
                lm, 0, 0, 0, 0,
                0, lm, 0, 0, 0,
                0, 0, lm, 0, 0,
                0, 0, 0, 1, 0
        };
        cm.set(mat);
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        // fill paint
        m_fillPaint = new Paint();
        // -16777216 is 0xFF000000, opaque black; the color is replaced before each use.
        m_fillPaint.setColor(-16777216);

        m_linePaint = new Paint();
        m_linePaint.setColor(-16777216);
        m_linePaint.setStyle(Paint.Style.STROKE);

        // text paint
        m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xffd3c67e);
        // Starting size only; drawTextAlign and drawButton reset color and size on every call.
        m_txtPaint.setTextSize(32 * getResources().getDisplayMetrics().density);
    }

    public void setGameListener(GameListener listener) {
        m_callback = listener;
    }

    public void init() {
        RMGameSession gameSession = RMApi.GetApi().m_gameSession;
        m_page_num = RMApi.GetApi().m_gameTypes
                .get(gameSession.game_index)
                .gameModules.get(gameSession.game_module_index)
                .gamePages.size();

        // Resets all round state; in multiplayer the round waits for a ready2start or startgame
        // message.
        m_page_index = -1;
        m_page_counter = 0;
        m_player_id = -1;
        m_player_counter = 0;
        m_counter = 0;
        m_score = 0;

        m_clickBtnInx = -1;

        m_isStart = false;
        if (!m_isMulti) startGame();
    }

    public void destroy() {
        mHandler.removeCallbacks(mCounterTick);
    }

    public void startGame() {
        if (m_isMulti) {
            if (TokClient.getInstance().mIsHost) {
                ArrayList<TUser> users = TokClient.getInstance().mUsers;
                // Player rotation runs only on the host; other devices learn the player and page
                // from the startgame message.
                if (m_player_counter < users.size()) {
                    // Hands the turn to the next user in list order, wrapping at the end.
                    if (m_player_id != -1) {
                        int i = 0;
                        for (; i < users.size(); ++i) {
                            if (users.get(i).user_id == m_player_id) {
                                m_player_id = users.get((i + 1) % users.size()).user_id;
                                break;
                            }
                        }
                        // The previous player is no longer in the list. The turn count is moved
                        // back one and the user at that index takes the turn, clamped to the list.
                        // Example: 4 users, counter 2 → counter 1, user index 1, then the counter
                        // returns to 2 below.
                        if (i == users.size()) {
                            --m_player_counter;
                            int inx = Math.min(users.size() - 1, m_player_counter);
                            m_player_id = users.get(inx).user_id;
                        }
                    } else m_player_id = TokClient.getInstance().mUsers.get(0).user_id;

                    ++m_player_counter;

                    // The host picks the page here, so all devices show the page from the message
                    // rather than rolling their own.
                    nextPage();

                    JSONObject data = new JSONObject();
                    try {
                        data.put("page_index", m_page_index);
                        data.put("page_counter", m_page_counter);
                        data.put("player_id", m_player_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TokClient.getInstance().sendJSONObj("startgame", -1, data);
                } else TokClient.getInstance().sendJSONObj("endgame", -1, null);
            }
        } else {
            nextPage();
            m_isStart = true;
            // Restarting the tick after removing any pending one keeps a single countdown running.
            m_counter = MAX_TIMECOUNTER;
            mHandler.removeCallbacks(mCounterTick);
            mHandler.postDelayed(mCounterTick, 1000);
        }
    }

    private void nextPage() {
        // With m_page_num 0, Random.nextInt throws IllegalArgumentException; with 1, the same page
        // repeats.
        int temp = m_page_index;
        // A new page each time, unless the module has only one.
        do m_page_index = (new Random()).nextInt(m_page_num); while (temp == m_page_index && m_page_num > 1);
        m_page_counter += 1;
    }

    private void skipPage(boolean correct) {
        // Only the right-hand button (201) passes true, so each correct guess is worth 10 points.
        // The score stays local until an endgame reply sends it.
        if (correct) m_score += 10;

        // In multiplayer the new page is sent to other devices as a skippage message; the score is
        // not sent.
        if (m_isMulti) {
            nextPage();
            JSONObject data = new JSONObject();
            try {
                data.put("page_index", m_page_index);
                data.put("page_counter", m_page_counter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TokClient.getInstance().sendJSONObj("skippage", -1, data);
        } else {
            nextPage();
        }
    }

    public void onUpdateMessage(String command, JSONObject data) {
        // Scans users, setting each score to -1 so a later sendscore can tell who has answered.
        // The round starts only when all users have isready equal to 2, and the scan stops at the
        // first user who is not.
        if (command.equals("ready2start")) {
            int i;
            boolean isAllReady = true;
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int size = users.size();
            for (i = 0; i < size; ++i) {
                users.get(i).score = -1;
                if (users.get(i).isready != 2) {
                    isAllReady = false;
                    break;
                }
            }
            if (isAllReady) startGame();
        } else if (command.equals("startgame")) {
            try {
                m_page_index = data.getInt("page_index");
                m_page_counter = data.getInt("page_counter");
                m_player_id = data.getInt("player_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            m_isStart = true;
            m_counter = MAX_TIMECOUNTER;
            mHandler.removeCallbacks(mCounterTick);
            mHandler.postDelayed(mCounterTick, 1000);
            invalidate();
        } else if (command.equals("skippage")) {
            try {
                m_page_index = data.getInt("page_index");
                m_page_counter = data.getInt("page_counter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invalidate();
        } else if (command.equals("endgame")) {
            JSONObject data2 = new JSONObject();
            try {
                data2.put("score", m_score);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TokClient.getInstance().sendJSONObj("sendscore", -1, data2);
        } else if (command.equals("sendscore")) {
            int i;
            boolean isAllDone = true;
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int size = users.size();
            for (i = 0; i < size; ++i) {
                if (users.get(i).score == -1) {
                    isAllDone = false;
                    break;
                }
            }
            if (isAllDone) {
                if (m_callback != null) m_callback.onEndGame(m_score);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored before the round starts and, in multiplayer, on any device whose
        // user is not the current player.
        if (!m_isStart) return false;
        if (m_isMulti && m_player_id != RMApi.GetApi().m_user.id) return false;

        float x = event.getX(), y = event.getY();
        float density = getResources().getDisplayMetrics().density;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            m_clickBtnInx = -1;

            // Buttons can be pressed only while time remains. The rectangles match the ones
            // drawButton gets in onDraw. Example with m_w 1000: btnW is 400, so the left box spans
            // x 100–500 and the right box spans x 540–940.
            if (m_counter > 0) {
                float btnW = m_w * 0.4f;
                RectF rcBtn = new RectF(m_x + m_w * 0.5f - 1.1f * btnW, m_y + m_h + 10 * density, m_x + m_w * 0.5f - 1.1f * btnW + btnW, m_y + m_h + 55 * density);
                if (rcBtn.contains(x, y)) m_clickBtnInx = 200;
                else {
                    rcBtn = new RectF(m_x + m_w * 0.5f + 0.1f * btnW, m_y + m_h + 10 * density, m_x + m_w * 0.5f + 0.1f * btnW + btnW, m_y + m_h + 55 * density);
                    if (rcBtn.contains(x, y)) m_clickBtnInx = 201;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // The action fires on release, for whichever button was hit on the press; onDraw shows
            // that button in its pressed state until then.
            if (m_clickBtnInx != -1) {
                if (m_clickBtnInx == 200 || m_clickBtnInx == 201) skipPage(m_clickBtnInx == 201);
                m_clickBtnInx = -1;
            }
        } else return false;
        invalidate();
        return true;
    }

    private void drawTextAlign(Canvas g, String txt, int color, int size, float x, float y, int align) {
        float density = getResources().getDisplayMetrics().density;

        Rect bounds = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(size * density);
        m_txtPaint.getTextBounds(txt, 0, txt.length(), bounds);

        // align bits: 1 keeps x as the left edge, 2 right-aligns, and neither centers
        // horizontally. 4 treats y as the top, 8 as the baseline, and neither centers vertically.
        // Every call here passes 0, which centers on both axes.
        if ((align & 1) == 0) x -= ((align & 2) != 0) ? bounds.width() : (bounds.width() * 0.5f);
        y = ((align & 4) != 0) ? (y + bounds.height()) :
                (((align & 8) != 0) ? y : (y + bounds.height() * 0.5f));
        g.drawText(txt, x, y, m_txtPaint);
    }

    /**
     * isFill draws the pressed state, with a translucent color and the dimming filter on the icon.
     * Outline only, because m_linePaint is a stroke paint.
     */
    private void drawButton(Canvas g, String txt, float x, float y, float w, float h, Bitmap bmp, boolean isFill, float radius) {
        m_linePaint.setColor(isFill ? 0x88d3c67e : 0xffd3c67e);
        if (radius == 0) g.drawRect(x, y, x + w, y + h, m_linePaint);
        else g.drawRoundRect(x, y, x + w, y + h, radius, radius, m_linePaint);

        if (bmp == null) drawTextAlign(g, txt, isFill ? 0x88d3c67e : 0xffd3c67e, 24, x + w * 0.5f, y + h * 0.5f, 0);
        else {
            // With an icon and no text the icon is centered. With both, icon, a 10dp gap and the
            // text are centered together.
            if (txt == null) g.drawBitmap(bmp, x + (w - bmp.getWidth()) * 0.5f, y + (h - bmp.getHeight()) * 0.5f, isFill ? m_grayPaint : m_whitePaint);
            else {
                float density = getResources().getDisplayMetrics().density;

                Rect bounds = new Rect();
                m_txtPaint.setColor(isFill ? 0x88d3c67e : 0xffd3c67e);
                m_txtPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
                m_txtPaint.getTextBounds(txt, 0, txt.length(), bounds);

                float tx = x + (w - (bmp.getWidth() + 10 * density + bounds.width())) * 0.5f;
                g.drawBitmap(bmp, tx, y + (h - bmp.getHeight()) * 0.5f, isFill ? m_grayPaint : m_whitePaint);
                g.drawText(txt, tx + 10 * density + bmp.getWidth(), y + h * .5f + bounds.height() * 0.5f, m_txtPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Multiplayer keeps a bottom strip of 2w/3 for the player tiles: two rows of squares w/3
        // wide.
        if (m_isMulti) h -= (w * 2) / 3;
        Log.d("RockMountain", "onSizeChanged " + w + ", " + h);

        m_w = w;
        // Leaves 120dp, half above and half below the play area. Since m_y becomes 60dp, the
        // buttons start 50dp above the bottom of the game area.
        m_h = h - 120 * getResources().getDisplayMetrics().density;
        m_x = 0;
        m_y = (h - m_h) * 0.5f;

        m_gradPaint.setShader(new LinearGradient(0, 0, w, 0, new int[] {0xffcda33b, 0xfffced8b, 0xffcda33b},
                new float[] { 0, 0.5f, 1 }, Shader.TileMode.MIRROR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        float density = getResources().getDisplayMetrics().density;
        // Same reduction as onSizeChanged, so drawing stays above the tile strip.
        if (m_isMulti) h -= (w * 2) / 3;

        if (!m_isStart) {
            canvas.drawRect(0, 0, w, h, m_darkBlendPaint);
            drawTextAlign(canvas, "กำลังรอผู้เล่น", 0xffd3c67e, 48, w * 0.5f, h * 0.5f, 0);
        } else {
            boolean isShow = true;
            // Only the player whose turn it is sees the page name and buttons; others see the
            // category and the timer.
            if (m_isMulti) isShow = m_player_id == RMApi.GetApi().m_user.id;

            // game content
            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            RMGameModule gameModule = RMApi.GetApi().m_gameTypes
                    .get(gameSession.game_index)
                    .gameModules.get(gameSession.game_module_index);

            // Cells to fill. Example: m_counter 45 → 45*30/60 = 22. Below zero the result is 0 or
            // negative, so the loop draws nothing.
            int ct = m_counter * 30 / MAX_TIMECOUNTER;
            float sx = (w - 273 * density) * 0.5f;
            float sy = 100 * density;

            m_linePaint.setColor(0xff888888);
            canvas.drawRect(sx, sy, sx + 273 * density, sy + 25 * density, m_linePaint);

            float[] hsv = {0,0.8f,1};
            for (int i = 0; i < ct; ++i) {
                // Hue goes from 0 for the first cell to 116 for the 30th, red shading toward
                // green; the fill grows and shrinks from the right end.
                hsv[0] = i * 120.f / 30;
                m_fillPaint.setColor(Color.HSVToColor(hsv));
                // Cells are 6dp wide on a 9dp pitch. The 30th cell ends at 270dp inside the 273dp
                // frame.
                canvas.drawRect(sx + (3 + i * 9) * density, sy + 3 * density, sx + (9 + i * 9) * density, sy + 22 * density, m_fillPaint);
            }

            if (m_counter > 0) {
                String txt = "หมวด " + gameModule.name;

                drawTextAlign(canvas, txt, 0xffd3c67e, 24, w * 0.5f, h * 0.5f - 50 * density, 0);
                // gamePages.get(m_page_index) relies on a page having been picked before m_isStart
                // became true.
                if (isShow) drawTextAlign(canvas, gameModule.gamePages.get(m_page_index).name, 0xffffffff, 48, w * 0.5f, h * 0.5f, 0);

                if (isShow) {
                    float btnW = m_w * 0.4f;
                    drawButton(canvas, "ข้าม", m_x + m_w * 0.5f - 1.1f * btnW, m_y + m_h + 10 * density, btnW, 45 * density, null, m_clickBtnInx == 200, 0);
                    drawButton(canvas, "ทายถูก", m_x + m_w * 0.5f + 0.1f * btnW, m_y + m_h + 10 * density, btnW, 45 * density, m_checkBmp, m_clickBtnInx == 201, 0);
                }
            } else drawTextAlign(canvas, "หมดเวลา", 0xffd3c67e, 48, w * 0.5f, h * 0.5f - 50 * density, 0);

            // my status
            if (m_isMulti) {
                int i = 0;
                ArrayList<TUser> users = TokClient.getInstance().mUsers;
                for (; i < users.size(); ++i) {
                    if (users.get(i).user_id == m_player_id) break;
                }
                // Tile for the current player: column i % 3, row i / 3, in the bottom strip.
                // Example: i = 4 → column 1, row 1, top at height − w/3. The RectF is built from
                // left, top, width and height, then turned into right and bottom. If the player is
                // gone, the counter drops to 1 so the turn ends within four ticks.
                if (i < users.size()) {
                    float tw = canvas.getWidth() / 3f;
                    float th = 25 * density;
                    int px = i % 3;
                    int py = i / 3;
                    RectF rc = new RectF(px * tw, canvas.getHeight() - (2 - py) * tw, tw, th);
                    rc.right += rc.left;
                    rc.bottom += rc.top;
                    canvas.drawRect(rc, m_gradPaint);
                    drawTextAlign(canvas, "ตาคุณแล้ว", 0xff000000, 24, (rc.left + rc.right) * 0.5f, (rc.top + rc.bottom) * 0.5f, 0);
                } else if (m_counter > 1) m_counter = 1;
            }
        }
    }
};
