/*
 * Runs a 60-second tap game inside a custom View: a seeded Random builds a time-ordered list of
 * falling objects, onDraw positions each one from elapsed time and draws it with the score and
 * timer, and onTouchEvent scores the nearest positioned object under a finger press. A Handler
 * tick redraws about every 16 ms. Once onDraw has moved the game-over state to 2, the tick stops
 * and reports the score. Single-player init starts at once; in multiplayer the host sends a seed
 * through TokClient, nothing falls until onUpdateMessage handles 'startgame', and the listener
 * waits until every user has a score. onTouchEvent relies on the y positions and start pointer
 * that the last onDraw wrote.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCapView extends View {


    /**
     * One falling object: m_x is a fraction of the view width in 0.1..0.9, m_th is a rotation in
     * degrees used only for type 4, and m_starttimeMS is its spawn offset from the game start.
     */
    public class CapObj {
        public int m_type;
        public float m_x;
        public float m_y;
        public float m_th;
        public long m_starttimeMS;
        /**
         * Zero until tapped, then the tap's wall-clock time in ms; it drives the hit effect and
         * keeps the object from being tapped again.
         */
        public long m_isBomb = 0;

        CapObj() {}
        CapObj(int t, float x, float th, long starttimeMS) {
            m_type = t;
            m_x = x;
            m_th = th;
            // Float.MAX_VALUE marks an object onDraw has not positioned yet; onTouchEvent stops
            // scanning at the first such entry.
            m_y = Float.MAX_VALUE;
            m_starttimeMS = starttimeMS;
            m_isBomb = 0;
        }
    }

    private Context m_context;
    private GameCapView.GameListener m_callback = null;
    private Bitmap
            m_bombBmp,
            m_bomb_efxBmp,

            m_flash_efxBmp,
            m_flash1_efxBmp,
            m_flash2_efxBmp,
            m_flash3_efxBmp,
            m_cap0Bmp,
            m_cap1Bmp,
            m_cap2Bmp,
            m_bottleBmp;

    private Paint
            m_darkBlendPaint,
            m_bombPaint,
            m_whitePaint,
            m_sumPaint,
            m_fillPaint,
            m_linePaint,
            m_txtPaint;

    /**
     * Round length in seconds; RandomGame, the countdown and the time bar all scale from it.
     */
    private int MAX_PLAYTIME = 60;

    public boolean m_isMulti = false;
    /**
     * Sorted by spawn time because RandomGame appends in increasing time order, which lets the
     * draw and touch loops break early.
     */
    private ArrayList<CapObj> m_objList = new ArrayList<>();
    private int m_difficulty = 0;
    private int m_score = 0;
    private long m_starttime = 0;
    private long m_endtime = 0;
    /**
     * Index of the first object not yet fallen past the bottom; earlier entries are neither drawn
     * nor hit. It only grows within a round.
     */
    private int m_startObjPtr = 0;
    /**
     * 0 while playing, 1 once time is up (GAME OVER shown, taps ignored), 2 two seconds later,
     * which stops the tick and reports the score.
     */
    private int m_isGameOver = 0;
    private boolean m_isStart = false;
    private float m_w = 0;
    private float m_h = 0;
    private float m_x = 0;
    private float m_y = 0;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Frame loop: each run requests a redraw and re-posts itself 16 ms later until the state
     * reaches 2, then reports the score instead of re-posting.
     */
    private Runnable mRunnerTick = new Runnable() {
        @Override
        public void run() {
            invalidate();

            // State 2 is only set inside onDraw, so this sees the value written by an earlier
            // frame.
            if (m_isGameOver == 2) {
                if (m_isMulti) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("score", m_score);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // In multiplayer the score goes out through TokClient rather than to the
                    // listener; the listener fires from onUpdateMessage once every user has a
                    // score.
                    TokClient.getInstance().sendJSONObj("sendscore", -1, jsonObj);
                } else {
                    if (m_callback != null) {
                        m_callback.onEndGame(m_score);
                    }
                }
            } else {
                mHandler.postDelayed(mRunnerTick, 16);
            }
        }
    };

    /// Game callback
    public interface GameListener {
        public void onEndGame(int score);
    }
    public void setGameListener(GameListener cb) {
        m_callback = cb;
    }


    public GameCapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        m_bombBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_bomb);
        m_bomb_efxBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_bomb_efx);
        m_flash_efxBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_flash_efx);
        m_flash1_efxBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_flash1_efx);
        m_flash2_efxBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_flash2_efx);
        m_flash3_efxBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_flash3_efx);

        m_cap0Bmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_cap0);
        m_cap1Bmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_cap1);
        m_cap2Bmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_cap2);
        m_bottleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_bottle);

        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(0xFF000000);
        m_darkBlendPaint.setAlpha(128);

        m_bombPaint = new Paint();
        m_bombPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        m_whitePaint = new Paint();

        m_sumPaint = new Paint();
        m_sumPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        m_fillPaint = new Paint();
        m_fillPaint.setColor(0xFF000000);
        m_linePaint = new Paint();
        m_linePaint.setColor(0xFF000000);
        m_linePaint.setStyle(Paint.Style.STROKE);

        m_txtPaint = new Paint();
        Typeface font = Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf");
        m_txtPaint.setTypeface(font);
        m_txtPaint.setColor(0xFFD3C67E);
        m_txtPaint.setTextSize(32 * getResources().getDisplayMetrics().density);
    }

    /**
     * Resets the round for a difficulty 0..4, which RandomGame uses as an index into CAP_RATE.
     * Single-player seeds from the clock and starts the tick at once; multiplayer stays on the
     * waiting screen until a 'startgame' message arrives.
     */
    public void init(int level) {


        m_difficulty = level;
        m_startObjPtr = 0;
        m_isGameOver = 0;
        m_score = 0;

        if (m_isMulti)
            m_isStart = false;
        else {
            m_isStart = true;
            m_starttime = System.currentTimeMillis();
            RandomGame((int)m_starttime);
            mHandler.post(mRunnerTick);
        }
    }

    /**
     * Adds one candidate slot every 80 ms over the round, and each slot spawns with 15%
     * probability. The same seed always yields the same list, which keeps multiplayer clients in
     * step. rand2 is a separate stream used only for bottle angles, so drawing an angle does not
     * shift the values rand produces.
     */
    private void RandomGame(int seed) {
        Random rand = new Random(seed);
        Random rand2 = new Random(seed + 5);
        final int CAP_RATE[] = {
                2,
                4,
                6,
                8,
                10,
        };

        long playtimems = MAX_PLAYTIME * 1000;
        int randR;
        int cap_type;
        float lastx = -100;
        float cap_x;
        float cap_ang;
        int step_time = 80;

        m_objList.clear();
        for (long i = 0; i < playtimems; i += step_time) {
            if (rand.nextFloat() < 0.15f) {
                // Up to ten tries to find an x at least 0.2 away from the previous spawn,
                // redrawing the type on each try; if all ten fail, the slot stays empty.
                for (int ix = 0; ix < 10; ix++) {
                    randR = rand.nextInt(20);
                    cap_ang = 0;
                    // randR is 0..19. A 19 gives type 2 (1 in 20), 13..18 give type 1, values
                    // above CAP_RATE[difficulty] up to 12 give type 0, and the rest give type 3.
                    // For example, at difficulty 0 the values 0..2 give type 3 (3 in 20); at
                    // difficulty 4 the values 0..10 do (11 in 20).
                    if (randR > 18) {
                        cap_type = 2;
                    } else if (randR > 12) {
                        // At difficulty 4 the values 16..18 become type 4, with a tilt between -60
                        // and +60 degrees.
                        if (m_difficulty == 4 && randR > 15) { // make bottle event
                            cap_type = 4;
                            cap_ang = (rand2.nextFloat() - 0.5f) * 120.0f;
                        } else {
                            cap_type = 1;
                        }
                    } else if (randR > CAP_RATE[m_difficulty]) {
                        cap_type = 0;
                    } else {
                        cap_type = 3;
                    }

                    cap_x = rand.nextFloat() * 0.8f + 0.1f;
                    if (Math.abs(cap_x - lastx) < 0.2f)
                        continue;

                    lastx = cap_x;
                    m_objList.add(new CapObj(cap_type, cap_x, cap_ang, i));
                    break;
                }
            }
        }
    }

    public void destroy() {
        mHandler.removeCallbacks(mRunnerTick);
    }

    /**
     * Only the host picks the seed; each client that handles the resulting 'startgame' message
     * builds the same object list from it.
     */
    public void startGame() {
        if (!TokClient.getInstance().mIsHost)
            return;

        JSONObject jsonObj = new JSONObject();
        try {
            // The cast truncates the millisecond clock to an int; any int is a valid Random seed.
            jsonObj.put("seed", (int)System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TokClient.getInstance().sendJSONObj("startgame", -1, jsonObj);
    }

    /**
     * Handles TokClient messages for multiplayer. 'ready2start' lets the host start once all users
     * report ready state 2. 'startgame' builds the list from the shared seed and starts the clock.
     * 'sendscore' ends the game once no user still has score -1.
     */
    public void onUpdateMessage(String msgType, JSONObject jsonObj)
    {
        if (msgType.equals("ready2start"))
        {
            boolean isAllReady = true;
            ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
            int userN = users.size();
            for (int i = 0; i < userN; i++) {
                // Marks scores as pending (-1) while scanning, so the later 'sendscore' check
                // waits for new scores.
                users.get(i).score = -1;
                if (users.get(i).isready != 2) {
                    isAllReady = false;
                    break;
                }
            }
            if (isAllReady) {
                startGame();
            }
        } else if (msgType.equals("startgame")) {
            // If the message has no int seed, the list keeps its previous contents but the round
            // still starts.
            try {
                RandomGame(jsonObj.getInt("seed"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            m_isStart = true;
            m_starttime = System.currentTimeMillis();
            mHandler.post(mRunnerTick);
        } else if (msgType.equals("sendscore")) {
            boolean isAllScore = true;
            ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
            int userN = users.size();
            for (int i = 0; i < userN; i++) {
                if (users.get(i).score == -1) {
                    isAllScore = false;
                    break;
                }
            }

            // Passes this device's own score to the listener.
            if ( isAllScore && m_callback != null ) {
                m_callback.onEndGame(m_score);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are not consumed before the round starts.
        if (!m_isStart) return false;

        float posx = event.getX();
        float posy = event.getY();

        float fscale = getResources().getDisplayMetrics().density;
        // Shifts the touch into play-area coordinates, since onDraw translates the objects down by
        // 110 dp.
        posy -= fscale * 110;

        // Only ACTION_DOWN goes on to scoring; every other action returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                return false;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                return false;
            case MotionEvent.ACTION_CANCEL:
                default:

                return false;
        }

        if (m_isGameOver == 0) {
            int idx = -1;
            float minDist = Float.MAX_VALUE;
            float distx, disty, dist;
            // Finds the nearest untapped, already positioned object by squared distance; x uses
            // the width cached in onSizeChanged, and y is already in pixels.
            for (int i = m_startObjPtr; i < m_objList.size(); i++) {
                CapObj obj = m_objList.get(i);
                if (obj.m_y == Float.MAX_VALUE) break;
                if (obj.m_isBomb != 0) continue;

                distx = obj.m_x * m_w - posx;
                disty = obj.m_y - posy;
                dist = distx * distx + disty * disty;

                if (dist < minDist) {
                    minDist = dist;
                    idx = i;
                }
            }

            // A squared threshold of 2500 dp² means a hit within 50 dp, e.g. within 150 px at
            // density 3. idx is always set when this holds, because minDist only drops below
            // MAX_VALUE when an object was picked.
            if (minDist < 2500 * fscale * fscale) {
                m_objList.get(idx).m_isBomb = System.currentTimeMillis();
                // Types 0 and 3 cost 5 and 20 points, types 1 and 4 give 10, and type 2 gives 50.
                switch (m_objList.get(idx).m_type) {
                    case 0: m_score -= 5; break;
                    case 1: m_score += 10; break;
                    case 2: m_score += 50; break;
                    case 3: m_score -= 20; break;
                    case 4: m_score += 10; break;
                }
            }
        }

        invalidate();
        return true;
    }

    /**
     * Draws text at an anchor. With bit 0 set, posx is the left edge; otherwise bit 1 chooses
     * right-aligned (set) or centered (clear). For bits 2–3, 0 centers vertically on posy, 4 or 12
     * put posy at the top, and 8 keeps it as the baseline. Every caller here passes 0. It leaves
     * its color and size on m_txtPaint.
     */
    private void drawTextAlign(Canvas canvas, String txt, int color, int fontSize, float posx, float posy, int halign) {
        Rect bounds = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(fontSize * getResources().getDisplayMetrics().density);
        m_txtPaint.getTextBounds(txt, 0, txt.length(), bounds);
        switch (halign & 0x01) {
            case 0:
                switch (halign & 0x02) {
                    case 0: posx -= bounds.width() * 0.5f; break;
                    case 2: posx -= bounds.width(); break;
                }
                break;

            case 1:
                break;
        }

        switch (halign & 0x0C) {
            case 0: posy += bounds.height() * 0.5f; break;
            case 4:
            case 12: posy += bounds.height(); break;
            case 8: break;
        }

        canvas.drawText(txt, posx, posy, m_txtPaint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        // Multiplayer reserves a bottom band as tall as two thirds of the width; e.g. a width of
        // 1080 removes 720 px. onDraw applies the same cut.
        if (m_isMulti)
            h = h - (w * 2 / 3);

        Log.d("RockMountain", "onSizeChanged " + w + ", " + h);

        // cache
        m_w = w;
        m_h = h;
        m_x = 0;
        m_y = 0;
    }


    @Override
    public void onDraw(Canvas canvas) {

        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        float fscale = getResources().getDisplayMetrics().density;

        if (m_isMulti)
            ch = ch- (cw * 2 / 3);

        // Multiplayer shows this waiting screen until 'startgame' arrives.
        if (!m_isStart) {
            canvas.drawRect(0, 0, cw, ch, m_darkBlendPaint);
            drawTextAlign(canvas, "กำลังรอผู้เล่น", 0xFFD3C67E, 48, cw * 0.5f, ch * 0.5f, 0);
            return;
        }

        long endtime = System.currentTimeMillis();
        long diff = endtime - m_starttime;
        // Whole seconds left; integer division counts down from 60 to 0 and then goes negative.
        int timeToEndGame = MAX_PLAYTIME - (int)(diff / 1000);
        // The first frame with no time left records m_endtime; two seconds later, state 2 lets the
        // tick stop.
        if (m_isGameOver == 0) {
            if (timeToEndGame <= 0) {
                m_isGameOver = 1;
                m_endtime = endtime;
            }
        } else {
            if (endtime - m_endtime > 2000) {
                m_isGameOver = 2;
            }
        }

        timeToEndGame = Math.max(0, timeToEndGame);

        int minute = timeToEndGame / 60;
        int second = timeToEndGame % 60;

        String scoreTxt = m_score + "";
        drawTextAlign(canvas, scoreTxt, 0xFFD3C67E, 48, cw - 50 * fscale, 35 * fscale, 0);
        drawTextAlign(canvas, "คะแนน", 0xFFD3C67E, 24, cw - 50 * fscale, 65 * fscale, 0);

        String timeTxt = String.format("%d:%02d", minute, second);
        drawTextAlign(canvas, timeTxt, 0xFFFFFFFF, 32, cw * 0.5f, 55 * fscale, 0);

        // Segments left out of 30, one lost every 2 seconds; e.g. 45 s left gives 45*30/60 = 22.
        int timebar = timeToEndGame * 30 / MAX_PLAYTIME;
        // The 273 dp frame holds 30 segments of 9 dp plus a 3 dp margin.
        float timeBarWs = (float)(273 * fscale);
        float timeBarW = 9 * fscale;
        float timeBarX = (float)((cw - timeBarWs) * 0.5);
        float timeBarY = (float)(80.0 * fscale);

        // time bar frame
        m_linePaint.setColor(0xFF888888);
        canvas.drawRect(timeBarX, timeBarY, timeBarX + timeBarWs, timeBarY + (25 * fscale), m_linePaint);

        float[] hsvColors = new float[]{ 0, 0.8f, 1 };
        for (int i = 0; i < timebar; i++) {
            // Hue runs from 0 (red) at the first segment to 116 (green) at the last, so the bar
            // loses its green end first.
            hsvColors[0] = (i * 120.0f) / 30.0f;
            int color = Color.HSVToColor(hsvColors);
            m_fillPaint.setColor(color);
            canvas.drawRect(timeBarX + (i * timeBarW) + (3 * fscale), timeBarY + (3 * fscale), timeBarX + ((i + 1) * timeBarW), timeBarY + (22 * fscale), m_fillPaint);
        }

        canvas.save();
        // Objects draw below a 110 dp header; after the translate, y = 0 is the header's bottom
        // edge.
        canvas.clipRect(0, 110 * fscale, cw, (float)(ch));
        canvas.translate(0, 110 * fscale);
        // Fall speed factor, from 1 at difficulty 0 up to 3 at difficulty 4.
        float cap_vel = (((float)m_difficulty * 2) / 4) + 1;
        for (int i = m_startObjPtr; i < m_objList.size(); i++) {
            CapObj obj = m_objList.get(i);
            // Position is recomputed from elapsed time each frame, not accumulated. For example,
            // at difficulty 0 with width 1080 px and density 3, 1800 ms after spawn gives
            // 1*1080*3*0.5 = 1620 px. Before spawn time the value is negative.
            obj.m_y = cap_vel * cw * fscale * 0.5f * (diff - obj.m_starttimeMS) / 1800.0f;
            // Objects are in spawn order, so once one is still more than 140 dp above the top,
            // every later one is too.
            if (obj.m_y < -140.0f * fscale) break;
            // Once an object is fully past the bottom, the pointer moves beyond it so later frames
            // and taps skip it.
            if (obj.m_y > ch + (140.0f * fscale)) {
                m_startObjPtr = i + 1;
            } else {
                Bitmap capBmp;
                switch (obj.m_type) {
                    default:
                    case 0: capBmp = m_cap0Bmp; break;
                    case 1: capBmp = m_cap1Bmp; break;
                    case 2: capBmp = m_cap2Bmp; break;
                    case 3: capBmp = m_bombBmp; break;
                    case 4: capBmp = m_bottleBmp; break;
                }

                float posx = obj.m_x * cw;
                // A tapped object shows only a short effect and then is no longer drawn.
                if (obj.m_isBomb > 0) {
                    long bombLifeMS = endtime - obj.m_isBomb;
                    if (bombLifeMS <= 500) {
                        if (obj.m_type == 3) {
                            // The explosion grows from a third of its bitmap size at the tap to
                            // full size at 200 ms; alpha holds at 255 until 300 ms and falls to 85
                            // by 500 ms, when drawing stops.
                            float t = Math.min(1, (bombLifeMS + 100) / 300.0f);
                            m_bombPaint.setAlpha(255 - Math.max(0, (int)(bombLifeMS - 300) * 255 / 300));
                            canvas.drawBitmap(m_bomb_efxBmp,
                                    new Rect(0, 0, m_bomb_efxBmp.getWidth(), m_bomb_efxBmp.getHeight()),
                                    new RectF(posx - m_bomb_efxBmp.getWidth() * 0.5f * t,
                                            obj.m_y - m_bomb_efxBmp.getHeight() * 0.5f * t,
                                            posx + m_bomb_efxBmp.getWidth() * 0.5f * t,
                                            obj.m_y + m_bomb_efxBmp.getHeight() * 0.5f * t), m_bombPaint);
                        } else if (bombLifeMS < 300) {

                            // The flash grows from 0.2 to 2 times its size by 180 ms; alpha stays
                            // at 255 for 100 ms and then fades to nearly 0 by 300 ms.
                            float t = Math.min(2, (20 + bombLifeMS) / 100.0f);
                            m_bombPaint.setAlpha(255 - Math.max(0, (int)(bombLifeMS - 100) * 255 / 200));
                            canvas.drawBitmap(m_flash_efxBmp,
                                    new Rect(0, 0, m_flash_efxBmp.getWidth(), m_flash_efxBmp.getHeight()),
                                    new RectF(posx - m_flash_efxBmp.getWidth() * 0.5f * t,
                                            obj.m_y - m_flash_efxBmp.getHeight() * 0.5f * t,
                                            posx + m_flash_efxBmp.getWidth() * 0.5f * t,
                                            obj.m_y + m_flash_efxBmp.getHeight() * 0.5f * t), m_bombPaint);

                            // For the first 20 ms the object itself stays visible while it fades
                            // out.
                            if (bombLifeMS < 20) {
                                int alpha = 255 - ((int)bombLifeMS * 255 / 20);
                                m_whitePaint.setAlpha(alpha);
                                if (obj.m_type == 4) {
                                    // Pre-calls apply first: scale to half size, shift so the
                                    // half-size bitmap is centered on the origin, rotate by m_th,
                                    // then move to the object's position.
                                    Matrix mat = new Matrix();
                                    mat.postTranslate(posx, obj.m_y);
                                    mat.preRotate(obj.m_th);
                                    mat.preTranslate(-(capBmp.getWidth() * 0.5f) * 0.5f, -(capBmp.getHeight() * 0.5f) * 0.5f);
                                    mat.preScale(0.5f, 0.5f);
                                    canvas.drawBitmap(capBmp, mat, m_whitePaint);
                                } else {
                                    canvas.drawBitmap(capBmp, posx - capBmp.getWidth() * 0.5f, obj.m_y - capBmp.getHeight() * 0.5f, m_whitePaint);
                                }
                            }
                        }
                    }
                } else {
                    m_whitePaint.setAlpha(255);
                    if (obj.m_type == 4) {
                        Matrix mat = new Matrix();
                        mat.postTranslate(posx, obj.m_y);
                        mat.preRotate(obj.m_th);
                        mat.preTranslate(-(capBmp.getWidth() * 0.5f) * 0.5f, -(capBmp.getHeight() * 0.5f) * 0.5f);
                        mat.preScale(0.5f, 0.5f);
                        canvas.drawBitmap(capBmp, mat, m_whitePaint);
                    } else {
                        canvas.drawBitmap(capBmp, posx - capBmp.getWidth() * 0.5f, obj.m_y - capBmp.getHeight() * 0.5f, m_whitePaint);
                    }
                }
            }
        }
        canvas.restore();

        // Period in ms of the light effects shown at difficulty 4.
        int flashperiod = 500;
        if (m_difficulty == 4) {

            // draw effect
            canvas.save();
            canvas.clipRect(0, 0, cw, ch);
            canvas.translate(0, 110 * fscale);
            float effH = ch - 110 * fscale;
            // Triangle-wave alpha: 255 at phase 0, down to 1 at 250 ms, and back near 255 before
            // 500 ms. Each light uses a different phase offset.
            m_sumPaint.setAlpha((int)Math.abs((diff % flashperiod) * 512 / flashperiod - 255));
            Matrix mat = new Matrix();
            mat.postTranslate(cw * 0.10f, effH * 0.05f);
            // Swings ±25 degrees around -45, with a period of about 1.57 s (2π/0.004 per ms).
            mat.preRotate((float)(Math.sin(0 + diff * 0.004f) * 25.0f - 45.0f));
            // The pivot sits at the horizontal center, 0.212 of the height from the top.
            mat.preTranslate(-m_flash1_efxBmp.getWidth() * 0.5f, -m_flash1_efxBmp.getHeight() * 0.212f);
            canvas.drawBitmap(m_flash1_efxBmp, mat, m_sumPaint);

            m_sumPaint.setAlpha((int)Math.abs(((diff + 48) % flashperiod) * 512 / flashperiod - 255));
            mat = new Matrix();
            mat.postTranslate(cw * 0.9f, effH * 0.05f);
            mat.preRotate((float)(Math.sin(1+diff *0.004f) * 25.0f + 45.0f));
            mat.preTranslate(-m_flash2_efxBmp.getWidth() * 0.5f, -m_flash2_efxBmp.getHeight() * 0.212f);
            canvas.drawBitmap(m_flash2_efxBmp, mat, m_sumPaint);

            // The two mid-height lights are drawn only in single-player, so multiplayer shows four
            // lights and single-player six.
            if (!m_isMulti) {
                m_sumPaint.setAlpha((int)Math.abs(((diff + 80) % flashperiod) * 512 / flashperiod - 255));
                mat = new Matrix();
                mat.postTranslate(cw * 0.10f, effH * 0.5f);
                mat.preRotate((float)(Math.sin(2+diff *0.004f) * 45.0f - 90.0f));
                mat.preTranslate(-m_flash3_efxBmp.getWidth() * 0.5f, -m_flash3_efxBmp.getHeight() * 0.212f);
                canvas.drawBitmap(m_flash3_efxBmp, mat, m_sumPaint);

                m_sumPaint.setAlpha((int)Math.abs(((diff + 16) % flashperiod) * 512 / flashperiod - 255));
                mat = new Matrix();
                mat.postTranslate(cw * 0.90f, effH * 0.5f);
                mat.preRotate((float)(Math.sin(3+diff *0.004f) * 45.0f + 90.0f));
                mat.preTranslate(-m_flash1_efxBmp.getWidth() * 0.5f, -m_flash1_efxBmp.getHeight() * 0.212f);
                canvas.drawBitmap(m_flash1_efxBmp, mat, m_sumPaint);
            }

            m_sumPaint.setAlpha((int)Math.abs(((diff + 64) % flashperiod) * 512 / flashperiod - 255));
            mat = new Matrix();
            mat.postTranslate(cw * 0.10f, effH * 0.95f);
            mat.preRotate((float)(Math.sin(4+diff *0.004f) * 25.0f - 135.0f));
            mat.preTranslate(-m_flash2_efxBmp.getWidth() * 0.5f, -m_flash2_efxBmp.getHeight() * 0.212f);
            canvas.drawBitmap(m_flash2_efxBmp, mat, m_sumPaint);

            m_sumPaint.setAlpha((int)Math.abs(((diff + 32) % flashperiod) * 512 / flashperiod - 255));
            mat = new Matrix();
            mat.postTranslate(cw * 0.90f, effH * 0.95f);
            mat.preRotate((float)(Math.sin(5+diff *0.004f) * 25.0f + 135.0f));
            mat.preTranslate(-m_flash3_efxBmp.getWidth() * 0.5f, -m_flash3_efxBmp.getHeight() * 0.212f);
            canvas.drawBitmap(m_flash3_efxBmp, mat, m_sumPaint);

            canvas.restore();
        }

        // States 1 and 2 both show the banner.
        if (m_isGameOver != 0)
            drawTextAlign(canvas, "GAME OVER", 0xFFD3C67E, 72, cw * 0.5f, ch * 0.5f, 0);
    }
}
