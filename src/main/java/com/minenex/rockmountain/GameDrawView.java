/*
 * A word-drawing game view in which one player sees a word from the current game module's pages
 * and draws it, while others see blanks for its letters. Three Runnables on the main looper drive
 * the round: mTimerTick counts down the drawing time, mQCounterTick shows the word for 3 seconds
 * before drawing is enabled, and mCCounterTick pauses for 3 seconds after a correct answer or
 * timeout. GameState is the shared progress record; in multiplayer the host advances it and
 * broadcasts it through TokClient as "gamestate", and other devices apply it in onUpdateMessage.
 * Strokes go into an offscreen bitmap and are sent as size-independent points in "draw_line"
 * messages.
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
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import com.minenex.rockmountain.api.RMGamePage;
import com.minenex.rockmountain.api.RMGameSession;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDrawView extends View {
    /**
     * Receives m_score when the game ends: from mCCounterTick in single play, or from
     * onUpdateMessage once every user's score has been reported.
     */
    public interface GameListener {
        public void onEndGame(int score);
    }
    private GameListener m_callback = null;

    /**
     * Round length in timer ticks of one second each. The timer bar in onDraw shows
     * timeCounter*30/MAX_TIMECOUNTER segments, so 45 seconds left gives 15 of 30 segments.
     */
    private int MAX_TIMECOUNTER = 90;
    /**
     * ARGB pen colors indexed by m_selectColorInx. Their indices 0..6 are also the color-button
     * codes held in m_clickBtnInx.
     */
    private int[] m_colorList = {0xff000000,0xffcb0000,0xffffdb12,0xffbced09,0xff0058ff,0xff9d00ff,0xfff46fff};
    public boolean m_isMulti = false;
    /**
     * Holds the fields that multiplayer devices keep in step. getJSONObject writes the same five
     * keys that assignJSONData reads, so an object sent by the host restores all of them on a
     * receiver.
     */
    public class GameState {
        public int state = 0; //0=start counter, 1=show word, 2=draw word, 3=correct word, 4=timeup counter
        private int timeCounter = 0;
        public int page_counter = 0;
        public int page_index = 0;
        /**
         * -1 means no drawer has been chosen yet, and nextPlayer then picks the first user.
         */
        public int drawer_id = -1;

        /**
         * timeCounter is not touched here; init and startGame set it themselves.
         */
        public void reset(){
            state = 0;
            page_counter = 0;
            page_counter = 0;
            page_index = 0;
            drawer_id = -1;
        }

        /**
         * Keys are read in order. If one is missing, the exception is caught and false is
         * returned, but the fields read before it keep their new values.
         */
        public boolean assignJSONData(JSONObject j) {
            try {
                state = j.getInt("state");
                timeCounter = j.getInt("timeCounter");
                page_counter = j.getInt("page_counter");
                page_index = j.getInt("page_index");
                drawer_id = j.getInt("drawer_id");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        public JSONObject getJSONObject(){
            JSONObject j = new JSONObject();
            try {
                j.put("state",state);
                j.put("timeCounter",timeCounter);
                j.put("page_counter",page_counter);
                j.put("page_index",page_index);
                j.put("drawer_id",drawer_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j;
        }
    }
    private GameState m_state = new GameState();

    /**
     * Raised by 10 in skipPage for each "correct" press on this device, and reported to others in
     * reply to "reqendgame".
     */
    public int m_score = 0;
    /**
     * Seconds left of the word display in state 1; onDraw shows it as a large number to the
     * drawer.
     */
    private int m_questionCounter = 0;
    /**
     * Seconds left of the result pause that follows state 3 or state 4.
     */
    private int m_correctCounter = 0;
    /**
     * Counts drawer turns started by nextPlayer; mTimerTick ends a multiplayer game once it
     * exceeds the number of users.
     */
    private int m_playerCounter = 0;
    private boolean m_isErase = false;
    /**
     * Control the current touch went down on: 0..6 for a color, 100 for pen, 101 for eraser, 200
     * for skip, 201 for correct, or -1 for a drawing stroke. It is set on ACTION_DOWN, acted on at
     * ACTION_UP, and read by onDraw to show the pressed look.
     */
    private int m_clickBtnInx = -1;
    private int m_selectColorInx = 0;

    /**
     * Drawing area in view pixels: left, top, width and height, set in onSizeChanged.
     */
    private float m_w = 0;
    private float m_h = 0;
    private float m_x = 0;
    private float m_y = 0;
    private float m_offset_x = 0;
    private float m_offset_y = 0;
    /**
     * m_scale is the side of the largest square centered in the drawing area, and the offsets
     * center that square. Stroke points are stored as (p - offset) / scale, so a point maps the
     * same way on screens of different sizes. Example: with m_w 1080 and m_h 1500, scale is 1080,
     * offset_y is 210, and area point (540, 750) becomes (0.5, 0.5).
     */
    private float m_scale = 1.0f;

    /**
     * Both handlers post to the main looper, so all three Runnables run on the UI thread. mHandler
     * carries the word and result counters; mHandler2 carries the round timer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler mHandler2 = new Handler(Looper.getMainLooper());

    /**
     * Points of the current stroke not yet sent, in the normalized units described at m_scale.
     */
    private ArrayList<PointF> pathList = new ArrayList<>();

    /**
     * Runs once a second while the round timer is posted. At zero it moves to state 4; in
     * multiplayer it also passes the turn to the next drawer and either ends the game or rearms
     * the timer for the next turn.
     */
    private Runnable mTimerTick = new Runnable() {
        public void run() {
            invalidate();
            m_state.timeCounter--;
            if (m_state.timeCounter <= 0) {
                m_state.state = 4; //up counter

                if (m_isMulti) {
                    nextPlayer();
                    sendGameState();
                    // Example with 3 users: startGame sets the counter to 1, and the first and
                    // second timeouts raise it to 2 and 3. The third timeout raises it to 4, which
                    // is more than 3, so the game ends after each user has drawn once.
                    if (m_playerCounter > TokClient.getInstance().mUsers.size()){
                        m_state.timeCounter = -1;
                    }else {
                        // The extra 3 seconds match the result countdown that runs before the next
                        // page appears.
                        m_state.timeCounter = MAX_TIMECOUNTER + 3;
                        mHandler2.postDelayed(this, 1000);
                    }
                }else {
                    // Single play has one round; the negative value tells mCCounterTick to end the
                    // game.
                    m_state.timeCounter = -1;
                }

                // Cancels any pending word or result countdown so only one runs, then starts the
                // 3-second result pause.
                mHandler.removeCallbacks(mQCounterTick);
                mHandler.removeCallbacks(mCCounterTick);
                m_questionCounter = 0;
                m_correctCounter = 3;
                mHandler.postDelayed(mCCounterTick, 1000);
            } else {
                // Only the host starts this timer (startGame), so other devices receive the
                // remaining time every second and their timer bars follow it.
                if (m_isMulti) sendGameState();

                mHandler2.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Counts down the 3-second word display. At zero it enters state 2, the only state in which
     * onTouchEvent accepts drawing.
     */
    private Runnable mQCounterTick = new Runnable() {
        public void run() {
            invalidate();

            m_questionCounter--;
            if (m_questionCounter <= 0) {
                m_questionCounter = 0;
                m_state.state = 2; //draw word

                if (m_isMulti) sendGameState();
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Result countdown. A negative timeCounter means the game is over: single play ends at once,
     * and in multiplayer only the host sends "reqendgame". Otherwise the next word is shown, in
     * multiplayer by the host, whose state the others follow.
     */
    private Runnable mCCounterTick = new Runnable() {
        // When the game is not over, non-host devices do nothing further here and wait for the
        // host's next "gamestate".
        public void run() {
            invalidate();
            m_correctCounter--;
            if (m_correctCounter <= 0) {
                m_correctCounter = 0;

                if (m_state.timeCounter < 0) {
                    if (!m_isMulti) {
                        if (m_callback != null) m_callback.onEndGame(m_score);
                    } else if (TokClient.getInstance().mIsHost)
                        TokClient.getInstance().sendJSONObj("reqendgame", -1, null);
                }else if (!m_isMulti || TokClient.getInstance().mIsHost) {
                    nextPage();
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    // defines paint and canvas
    private Paint m_darkBlendPaint;
    private Paint m_fillPaint;
    private Paint m_linePaint;
    private Paint m_line2Paint;
    private Paint m_gradPaint;
    private Paint m_grayPaint;
    private Paint m_whitePaint;
    /**
     * Shared by every text helper; each one sets its color and size before measuring or drawing.
     */
    private Paint m_txtPaint;
    private Bitmap m_eraseBmp;
    private Bitmap m_penBmp;
    private Bitmap m_checkBmp;
    private Context m_context;

    /**
     * drawPath is the stroke in progress, drawn live by onDraw and committed into canvasBitmap
     * through drawCanvas when the stroke ends. Both bitmap and canvas are null until onSizeChanged
     * runs.
     */
    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;

    /**
     * Sizes here are in dp multiplied by density; at density 2, the 5 dp pen stroke is 10 px wide.
     */
    public GameDrawView(Context context, AttributeSet attrs){
        super(context, attrs);
        m_context = context;
        float density = getResources().getDisplayMetrics().density;
        m_eraseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_erase);
        m_penBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_pen);
        m_checkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chkbox_check);

        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(0xff000000);
        m_darkBlendPaint.setAlpha(0x80);
        m_fillPaint = new Paint();
        m_fillPaint.setColor(0xff000000);
        m_linePaint = new Paint();
        m_linePaint.setColor(0xff000000);
        m_linePaint.setStyle(Paint.Style.STROKE);
        m_line2Paint = new Paint();
        m_line2Paint.setColor(0xff000000);
        m_line2Paint.setStrokeWidth(3 * density);
        m_line2Paint.setStyle(Paint.Style.STROKE);
        m_whitePaint = new Paint();
        m_whitePaint.setColor(0xffffffff);
        m_gradPaint = new Paint();
        m_grayPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
            // This matrix multiplies red, green and blue by 0.6 and keeps alpha. m_grayPaint uses
            // it to dim the icons of pressed buttons.
            cm.set(new float[]{
                    0.6f, 0, 0, 0, 0,
                    0, 0.6f, 0, 0, 0,
                    0, 0, 0.6f, 0, 0,
                    0, 0, 0, 1, 0}
            );
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(),"fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xffd3c67e);
        m_txtPaint.setTextSize(32*density);

        // get drawing area setup for interaction
        drawPath = new Path();
        drawPaint = new Paint();
        // Index 0 makes black the starting pen color, matching m_selectColorInx.
        drawPaint.setColor(m_colorList[m_selectColorInx]);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5*density);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        // Paint used only to copy canvasBitmap onto the view.
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void setGameListener(GameListener callback){
        m_callback = callback;
    }

    /**
     * Loads the current module from the RMApi session and clears all counters. The random start
     * page is advanced once by nextPage before it is shown; with 5 pages and a random 4, the first
     * word is page 0. Random.nextInt throws if gamePages is empty. Single play starts at once;
     * multiplayer waits for "ready2start" to reach startGame.
     */
    public void init(){
        RMGameSession gameSess = RMApi.GetApi().m_gameSession;
        RMGameModule gameMod = RMApi.GetApi().m_gameTypes.get(gameSess.game_index).gameModules.get(gameSess.game_module_index);

        m_state.reset();
        m_state.page_index = new Random().nextInt(gameMod.gamePages.size());
        m_state.timeCounter = 0;
        m_questionCounter = 0;
        m_correctCounter = 0;
        m_playerCounter = 0;
        m_isErase = false;
        m_clickBtnInx = -1;
        m_selectColorInx = 0;

        if (!m_isMulti){
            nextPage();
            m_state.timeCounter = MAX_TIMECOUNTER;
            mHandler2.postDelayed(mTimerTick, 1000);
        }
    }
    /**
     * Removes pending posts of all three Runnables so no countdown fires after the view is torn
     * down.
     */
    public void destroy(){
        mHandler.removeCallbacks(mQCounterTick);
        mHandler.removeCallbacks(mCCounterTick);
        mHandler2.removeCallbacks(mTimerTick);
    }

    /**
     * Only the host starts play: it picks the first drawer, shows and broadcasts the first page,
     * and starts the round timer. Other devices follow the "gamestate" messages that result.
     */
    public void startGame(){
        if (TokClient.getInstance().mIsHost) {
            nextPlayer();
            nextPage();
            m_state.timeCounter = MAX_TIMECOUNTER;
            mHandler2.postDelayed(mTimerTick, 1000);
        }
    }

    /**
     * Dispatches a multiplayer message by subEvent. A JSONException stops handling of that message
     * after any steps already done.
     */
    public void onUpdateMessage(String subEvent, JSONObject jsonObj){
        try {
            // Users are scanned in order, and each one visited gets score -1, which "sendscore"
            // reads as not yet reported. The scan stops at the first user whose isready is not 2,
            // and the game starts only if no such user exists.
            if (subEvent.equals("ready2start")) {
                boolean isAllOk = true;
                ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
                for (int i = 0, i_max = users.size(); i < i_max; ++i) {
                    users.get(i).score = -1;
                    if (users.get(i).isready != 2) {
                        isAllOk = false;
                        break;
                    }
                }
                if (isAllOk) startGame();
            }else if (subEvent.equals("skipPage")) {
                boolean isCorrect = jsonObj.getBoolean("isCorrect");
                if (isCorrect) {
                    m_state.state = 3; //correct word
                    sendGameState();
                    m_correctCounter = 3;
                    mHandler.removeCallbacks(mQCounterTick);
                    mHandler.removeCallbacks(mCCounterTick);
                    mHandler.postDelayed(mCCounterTick, 1000);
                }else {
                    nextPage();
                }
            }else if (subEvent.equals("draw_line")) { // {"is_erase":true|false,"color":0xffffffff,"line":[{"x":xx,"y":yy},...]}
                // The drawer has already drawn its own strokes, so it ignores echoes. In single
                // play isDraw is true, so every such message is ignored.
                boolean isDraw = m_isMulti ? (m_state.drawer_id == RMApi.GetApi().m_user.id) : true;
                if (isDraw) return;

                boolean is_erase = jsonObj.getBoolean("is_erase");
                int color = jsonObj.getInt("color");

                JSONArray arrayList = jsonObj.getJSONArray("line");
                drawPaint.setColor(color);
                // Applies the sender's tool: the eraser uses a 20dp width with a CLEAR transfer
                // mode, the pen uses 5dp. The local tool is put back after the stroke.
                if (is_erase){
                    setErase(is_erase);
                    drawPaint.setStrokeWidth(20 * getResources().getDisplayMetrics().density);
                }else {
                    setErase(is_erase);
                    drawPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
                }

                float px = 0,py = 0;
                for (int i = 0, i_max = arrayList.length(); i < i_max; ++i ){
                    JSONObject j = arrayList.getJSONObject(i);
                    px = (float) j.getDouble("x");
                    py = (float) j.getDouble("y");

                    // Inverse of the sender's normalization: a point of 0.5 with scale 1000 and
                    // offset 40 lands at 540 px inside the drawing area.
                    px = m_offset_x + px * m_scale;
                    py = m_offset_y + py * m_scale;

                    // The first point starts the subpath. Because the sender repeats each batch's
                    // last point as the next batch's first point, consecutive batches join without
                    // gaps.
                    if (i == 0) {
                        drawPath.moveTo(px, py);
                    }
                    drawPath.lineTo(px, py);
                }
                //draw
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                // Puts back this device's own color, transfer mode and width after applying the
                // sender's.
                drawPaint.setColor(m_colorList[m_selectColorInx]);
                setErase(m_isErase);
                drawPaint.setStrokeWidth((m_isErase ? 20 : 5) * getResources().getDisplayMetrics().density);

                invalidate();
            }else if (subEvent.equals("gamestate")) {
                RMGameSession gameSess = RMApi.GetApi().m_gameSession;
                RMGameModule gameMod = RMApi.GetApi().m_gameTypes.get(gameSess.game_index).gameModules.get(gameSess.game_module_index);
                // page_index is checked against the local module before anything is applied, so
                // the gamePages.get call in onDraw stays in range.
                int pageIndex = jsonObj.getInt("page_index");
                if (pageIndex < 0 || pageIndex >= gameMod.gamePages.size()) return;

                int state = m_state.state;
                m_state.assignJSONData(jsonObj);

                // Local countdowns start only on a change of state, so repeated messages with the
                // same state, such as the host's once-a-second timer updates, do not restart them.
                // States 0 and 2 need no local countdown.
                if (state != m_state.state) {
                    if (m_state.state == 1) {
                        // Entering state 1 clears the last drawing and starts the 3-second word
                        // display, as nextPage does on the host.
                        startNew();
                        m_questionCounter = 3;
                        mHandler.removeCallbacks(mQCounterTick);
                        mHandler.removeCallbacks(mCCounterTick);
                        mHandler.postDelayed(mQCounterTick, 1000);
                    } else if (m_state.state == 3) {
                        m_correctCounter = 3;
                        mHandler.removeCallbacks(mQCounterTick);
                        mHandler.removeCallbacks(mCCounterTick);
                        mHandler.postDelayed(mCCounterTick, 1000);
                    }else if (m_state.state == 4){
                        mHandler.removeCallbacks(mQCounterTick);
                        mHandler.removeCallbacks(mCCounterTick);
                        m_questionCounter = 0;
                        m_correctCounter = 3;
                        mHandler.postDelayed(mCCounterTick, 1000);
                    }
                }

                invalidate();
            }else if (subEvent.equals("sendscore")) {
                boolean isDone = true;
                ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
                for (int i = 0, i_max = users.size(); i < i_max; ++i) {
                    if (users.get(i).score == -1) {
                        isDone = false;
                        break;
                    }
                }
                if (isDone && m_callback != null) m_callback.onEndGame(m_score);

            }else if (subEvent.equals("reqendgame")) {
                JSONObject j = new JSONObject();
                try {
                    j.put("score", m_score);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TokClient.getInstance().sendJSONObj("sendscore", -1, j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the full GameState as "gamestate" with target argument 0.
     */
    private void sendGameState(){
        TokClient.getInstance().sendJSONObj("gamestate", 0, m_state.getJSONObject());
    }

    /**
     * page_counter is the hint number shown to the drawer, and page_index wraps around the
     * module's pages; with 5 pages, index 4 becomes 0. The new state is broadcast before the local
     * canvas is cleared and the 3-second word countdown is started.
     */
    private void nextPage(){
        RMGameSession gameSess = RMApi.GetApi().m_gameSession;
        RMGameModule gameMod = RMApi.GetApi().m_gameTypes.get(gameSess.game_index).gameModules.get(gameSess.game_module_index);

        m_state.page_counter++;
        m_state.page_index = (m_state.page_index + 1)% gameMod.gamePages.size();
        m_state.state = 1; //show word

        if (m_isMulti) sendGameState();

        startNew();
        m_questionCounter = 3;
        mHandler.postDelayed(mQCounterTick, 1000);

        invalidate();
    }

    /**
     * Handles the drawer's skip (false) or correct (true) press. The host or single player changes
     * state directly; a non-host forwards the choice to the host as "skipPage".
     */
    private void skipPage(boolean isCorrect){
        // Points are added only on the device whose button was pressed.
        if (isCorrect) m_score += 10;

        if (m_isMulti){
            if (TokClient.getInstance().mIsHost) {
                if (isCorrect) {
                    m_state.state = 3; //correct word
                    sendGameState();
                    m_correctCounter = 3;
                    mHandler.removeCallbacks(mQCounterTick);
                    mHandler.removeCallbacks(mCCounterTick);
                    mHandler.postDelayed(mCCounterTick, 1000);
                } else {
                    nextPage();
                }
            } else {
                JSONObject j = new JSONObject();
                try {
                    j.put("isCorrect", isCorrect);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TokClient.getInstance().sendJSONObj("skipPage", 1, j);
            }
        }else {
            if (isCorrect){
                m_state.state = 3; //correct word
                m_correctCounter = 3;
                mHandler.removeCallbacks(mQCounterTick);
                mHandler.removeCallbacks(mCCounterTick);
                mHandler.postDelayed(mCCounterTick, 1000);
            }else {
                nextPage();
            }
        }
    }

    /**
     * Rotates the drawer role through mUsers by user_id, wrapping from the last user to the first.
     * If the current drawer is no longer listed, the counter is lowered before choosing the user
     * at index min(size-1, counter) and raised again at the end. The counter therefore ends where
     * it started, and that pick does not count as a new turn. The first pick takes mUsers[0], so
     * the list must not be empty.
     */
    private void nextPlayer(){
        if (m_state.drawer_id != -1) {
            int i = 0;
            ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
            for (; i < users.size(); ++i) {
                if (users.get(i).user_id == m_state.drawer_id) {
                    m_state.drawer_id = users.get((i + 1) % users.size()).user_id; //next player
                    break;
                }
            }
            if (i == users.size()) {
                m_playerCounter--;
                m_state.drawer_id = users.get(Math.min(users.size() - 1, m_playerCounter)).user_id; //last player
            }
        }else{
            m_state.drawer_id = TokClient.getInstance().mUsers.get(0).user_id; //first player
        }
        m_playerCounter++;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (m_state.state != 2) return false;

        float touchX = event.getX();
        float touchY = event.getY();

        float density = getResources().getDisplayMetrics().density;
        boolean isDraw = m_isMulti ? (m_state.drawer_id == RMApi.GetApi().m_user.id) : true;
        if (!isDraw) {
            invalidate();
            return true;
        }

        // respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On ACTION_DOWN the controls are hit-tested first, and only a touch that misses
                // every control starts a stroke.
                m_clickBtnInx = -1; //clear old button

                float dt = Float.MAX_VALUE;
                for (int i = 0; i < m_colorList.length; ++i) {
                    // Color circles are centered at 30 dp from the right edge, 30 + 32*i dp below
                    // the area top. At density 2, circle 1 is 124 px down.
                    float bx1 = m_x + m_w - (30 * density);
                    float by1 = m_y + (30 + i * 32) * density;
                    float d1 = (bx1 - touchX) * (bx1 - touchX) + (by1 - touchY) * (by1 - touchY);
                    if (d1 < dt) {
                        dt = d1;
                        m_clickBtnInx = i;
                    }
                }
                // Squared distances are compared, so the nearest circle counts only within a 20 dp
                // radius.
                if (dt > (20*density)*(20*density)) m_clickBtnInx = -1;

                if (m_clickBtnInx == -1){
                    float btnW = m_w*0.4f;
                    // These rectangles must match where onDraw places the pen and eraser boxes and
                    // the skip and correct buttons; the last two lie below the drawing area.
                    if (new RectF(m_x+(15*density),m_y+(15*density),m_x+(60*density),m_y+(60*density)).contains(touchX,touchY)) m_clickBtnInx = 100;
                    else if (new RectF(m_x+(15*density),m_y+(65*density),m_x+(60*density),m_y+(110*density)).contains(touchX,touchY)) m_clickBtnInx = 101;
                    else if (new RectF(m_x+m_w*0.5f-btnW*1.1f,m_y+m_h+(10*density),m_x+m_w*0.5f-btnW*1.1f+btnW,m_y+m_h+(55*density)).contains(touchX,touchY)) m_clickBtnInx = 200; //btn skip
                    else if (new RectF(m_x+m_w*0.5f+btnW*0.1f,m_y+m_h+(10*density),m_x+m_w*0.5f+btnW*0.1f+btnW,m_y+m_h+(55*density)).contains(touchX,touchY)) m_clickBtnInx = 201; //btn correct
                }

                if (m_clickBtnInx == -1) {
                    // Coordinates are made relative to the area's top-left corner, which is
                    // drawCanvas's origin and the point onDraw translates to.
                    float dx = touchX - m_x;
                    float dy = touchY - m_y;
                    drawPath.moveTo(dx, dy);
                    pathList.add(new PointF((dx - m_offset_x) / m_scale, (dy - m_offset_y) / m_scale));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_clickBtnInx == -1) {
                    float dx = touchX - m_x;
                    float dy = touchY - m_y;
                    drawPath.lineTo(dx, dy);
                    pathList.add(new PointF((dx - m_offset_x) / m_scale, (dy - m_offset_y) / m_scale));

                    // Once more than 10 points have built up, they are sent as a batch. Only the
                    // last point is kept so the next batch joins it: 11 points are sent, and the
                    // list then holds the 11th.
                    if (pathList.size() > 10) {
                        if (m_isMulti) {
                            try {
                                // {"is_erase":true|false,"color":0xffffffff,"line":[{"x":xx,"y":yy},...]}
                                JSONArray arrayList = new JSONArray();
                                for (int i = 0; i < pathList.size(); ++i) {
                                    JSONObject j = new JSONObject();
                                    j.put("x", pathList.get(i).x);
                                    j.put("y", pathList.get(i).y);
                                    arrayList.put(j);
                                }

                                JSONObject j = new JSONObject();
                                j.put("is_erase", m_isErase);
                                j.put("color", m_colorList[m_selectColorInx]);
                                j.put("line", arrayList);
                                TokClient.getInstance().sendJSONObj("draw_line", -1, j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        PointF pf = pathList.get(pathList.size() - 1);
                        pathList.clear();
                        pathList.add(pf);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Buttons act on release wherever the finger lifts. The codes 100, 101, 200 and
                // 201 are checked before the color-index test.
                if (m_clickBtnInx != -1) {
                    if (m_clickBtnInx == 100) {//pen
                        m_isErase = false;
                        setErase(false);
                        drawPaint.setStrokeWidth(5 * density);
                    } else if (m_clickBtnInx == 101) {//eraser
                        m_isErase = true;
                        setErase(true);
                        drawPaint.setStrokeWidth(20 * density);
                    } else if (m_clickBtnInx == 200) { //skip
                        skipPage(false);
                    } else if (m_clickBtnInx == 201) { //correct
                        skipPage(true);
                    } else if (m_clickBtnInx < m_colorList.length) {
                        m_selectColorInx = m_clickBtnInx;
                        drawPaint.setColor(m_colorList[m_selectColorInx]);
                    }

                    m_clickBtnInx = -1;
                }else {
                    // Ends the stroke: commits it to the bitmap and sends the points not yet sent,
                    // which include the point kept from the last batch.
                    float dx = touchX - m_x;
                    float dy = touchY - m_y;
                    drawPath.lineTo(dx, dy);
                    pathList.add(new PointF((dx - m_offset_x) / m_scale, (dy - m_offset_y) / m_scale));

                    //draw
                    drawCanvas.drawPath(drawPath, drawPaint);
                    drawPath.reset();

                    if (m_isMulti) {
                        try {
                            // {"is_erase":true|false,"color":0xffffffff,"line":[{"x":xx,"y":yy},...]}
                            JSONArray arrayList = new JSONArray();
                            for (int i = 0; i < pathList.size(); ++i) {
                                JSONObject j = new JSONObject();
                                j.put("x", pathList.get(i).x);
                                j.put("y", pathList.get(i).y);
                                arrayList.put(j);
                            }

                            JSONObject j = new JSONObject();
                            j.put("is_erase", m_isErase);
                            j.put("color", m_colorList[m_selectColorInx]);
                            j.put("line", arrayList);
                            TokClient.getInstance().sendJSONObj("draw_line", -1, j);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    pathList.clear();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Draws the word as blanks for guessers. Each prefix is measured at size 15. A character that
     * widens the prefix by more than 2 px becomes a blank slot (null); others are kept as text.
     * With 4 slots, fontsize 36 and density 2, the slots are 72 px wide and start 144 px left of
     * cx. Kept characters are drawn 0.3 slot left of the current x without advancing it.
     */
    private void drawHint(Canvas canvas,String text,int color,int fontsize,float cx,float y){
        m_linePaint.setColor(color);
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(15);
        Rect bounds1 = new Rect(0,0,0,0), bounds2;
        ArrayList<String> list = new ArrayList<String>();
        int sum = 0;
        for (int i = 1; i <= text.length(); ++i) {
            bounds2 = new Rect();
            m_txtPaint.getTextBounds(text, 0, i, bounds2);
            if (Math.abs(bounds2.width() - bounds1.width()) > 2) {
                ++sum;
                list.add(null);
            }else {
                list.add(""+text.charAt(i-1));
            }
            bounds1 = bounds2;
        }

        float density = getResources().getDisplayMetrics().density;
        m_txtPaint.setTextSize(fontsize*density);
        float x = cx - sum*(fontsize*density)*0.5f;

        for (int i = 0; i < list.size(); ++i) {
            text = list.get(i);
            if (text == null){
                canvas.drawLine(x+(float)(fontsize*0.05f*density),y,x+(float)(fontsize*0.95f*density),y,m_linePaint);
                x += (fontsize*density);
            }else {
                m_txtPaint.getTextBounds(text, 0, text.length(), bounds1);
                canvas.drawText(text, x-(float)(fontsize*0.3f*density), y, m_txtPaint);
            }
        }
    }

    /**
     * Align bits: 1 left, 2 right, neither centered horizontally; 4 treats y as the top, 8 as the
     * baseline, neither centers vertically. Align 0, used throughout, centers on (x, y).
     */
    private void drawTextAlign(Canvas canvas,String text,int color,int fontsize,float x,float y,int align){
        Rect bounds = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(fontsize*getResources().getDisplayMetrics().density);
        m_txtPaint.getTextBounds(text, 0, text.length(), bounds);

        if ((align & 1) == 0){ //not left
            x -= ((align & 2) != 0)? (bounds.width()):(bounds.width()*0.5f); //right : center
        }
        if ((align & 4) != 0) y += bounds.height(); //top
        else if ((align & 8) == 0) y += bounds.height()*0.5f; //vertical center

        canvas.drawText(text, x, y, m_txtPaint);
    }

    /**
     * Draws an outlined button whose pressed look uses the half-alpha gold. Without an icon the
     * title is centered; without a title the icon is centered; with both, icon and title are
     * centered as one group with a 10 dp gap. A radius of 0 gives square corners.
     */
    private void drawButton(Canvas canvas,String title,float x,float y,float w,float h,Bitmap icon,boolean isClick,float radius){
        m_linePaint.setColor((isClick)?0x88d3c67e:0xffd3c67e);
        if (radius == 0)
            canvas.drawRect(x,y,x+w,y+h,m_linePaint);
        else
            canvas.drawRoundRect(x,y,x+w,y+h,radius,radius,m_linePaint);
        if (icon == null) {
            drawTextAlign(canvas, title, (isClick) ? 0x88d3c67e : 0xffd3c67e, 24, x + w * 0.5f, y + h * 0.5f, 0);
        }else if (title == null) {
            canvas.drawBitmap(icon,
                    x+(w-icon.getWidth())*0.5f,
                    y+(h-icon.getHeight())*0.5f,
                    (isClick)?m_grayPaint:m_whitePaint);
        }else {
            float density = getResources().getDisplayMetrics().density;
            Rect bounds = new Rect();
            m_txtPaint.setColor((isClick) ? 0x88d3c67e : 0xffd3c67e);
            m_txtPaint.setTextSize(24*getResources().getDisplayMetrics().density);
            m_txtPaint.getTextBounds(title, 0, title.length(), bounds);
            float xx = x + (w - (bounds.width() + 10 * density + icon.getWidth())) * 0.5f;
            canvas.drawBitmap(icon, xx, y + (h - icon.getHeight()) * 0.5f, (isClick) ? m_grayPaint : m_whitePaint);
            canvas.drawText(title, xx + 10 * density + icon.getWidth(), y + h * 0.5f + bounds.height() * 0.5f, m_txtPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        int oy = m_isMulti ? h-w*2/3:h;
        Log.d("RockMountain", "onSizeChanged "+w+", "+oy);

        m_w = w;
        m_h = oy - 140*getResources().getDisplayMetrics().density;
        m_x = 0;
        m_y = 80*getResources().getDisplayMetrics().density;

        m_scale = Math.min(m_w, m_h);
        m_offset_x = (m_w - m_scale)*0.5f;
        m_offset_y = (m_h - m_scale)*0.5f;

        //drawing
        canvasBitmap = Bitmap.createBitmap((int)m_w, (int)m_h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);

        startNew();

        m_gradPaint.setShader(new LinearGradient(0, 0, w, 0, new int[]{0xffcda33b, 0xfffced8b, 0xffcda33b}, new float[]{0, 0.5f, 1}, Shader.TileMode.MIRROR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int canvasW = canvas.getWidth();
        final int canvasH = m_isMulti ? canvas.getHeight()-canvasW*2/3 : canvas.getHeight();
        final float density = getResources().getDisplayMetrics().density;

        // draw view
        if (m_state.state == 0) { // start counter
            canvas.drawRect(0, 0, canvasW, canvasH, m_darkBlendPaint);
            drawTextAlign(canvas,"กำลังรอผู้เล่น",0xffd3c67e,48,canvasW*0.5f,canvasH*0.5f,0);
            return;
        }else if (m_state.state == 4) { // up counter
            canvas.drawRect(0, 0, canvasW, canvasH, m_darkBlendPaint);
            drawTextAlign(canvas,"หมดเวลา",0xffd3c67e,48,canvasW*0.5f,canvasH*0.5f,0);
            return;
        }

        boolean isDraw = m_isMulti?(m_state.drawer_id == RMApi.GetApi().m_user.id):true;

        RMGameSession gameSess = RMApi.GetApi().m_gameSession;
        RMGameModule gameMod = RMApi.GetApi().m_gameTypes.get(gameSess.game_index).gameModules.get(gameSess.game_module_index);
        Log.d("RockMountain"," gameType "+gameSess.game_index+" gameModule "+gameSess.game_module_index+" size "+gameMod.gamePages.size()+" gamePage "+m_state.page_index);
        RMGamePage gamePage = gameMod.gamePages.get(m_state.page_index);

        // Draw Timer
        int counter_val = m_state.timeCounter*30/MAX_TIMECOUNTER;
        float timerX = (canvasW - 273*density)*0.5f;
        float timerY = 50*density;
        m_linePaint.setColor(0xff888888);
        canvas.drawRect(timerX,timerY,timerX+(273*density),timerY+(25*density),m_linePaint);

        float[] hsv = {0, 0.8f, 1.0f};
        for (int i = 0; i < counter_val; ++i) {
            // MAX_TIMECOUNTER/3 is 30, so each segment's hue is 4 degrees more than the last,
            // running from red at segment 0 to 116 degrees, near green, at segment 29. The 30
            // segments of 9 dp plus a 3 dp margin fill the 273 dp frame.
            hsv[0] = i*120.0f/(MAX_TIMECOUNTER/3);
            m_fillPaint.setColor(Color.HSVToColor(hsv));
            canvas.drawRect(timerX+(3+i*9)*density,timerY+3*density,timerX+(9+i*9)*density,timerY+22*density,m_fillPaint);
        }

        if (isDraw) {
            if (m_state.state == 1) { //show new word
                drawTextAlign(canvas,""+m_questionCounter,0xff888888,72,canvasW*0.5f,canvasH*0.25f,0);
                drawTextAlign(canvas,"คำใบ้ที่ "+m_state.page_counter+" :",0xffd3c67e,24,canvasW*0.5f,canvasH*0.5f-timerY,0);
                drawTextAlign(canvas,gamePage.name,0xffffffff,48,canvasW*0.5f,canvasH*0.5f,0);
            }else {
                drawTextAlign(canvas,"หมวด " + gameMod.name,0xffd3c67e,24,canvasW*0.5f,20*density,0);

                //draw canvas
                canvas.save();
                canvas.clipRect(m_x, m_y, m_w + m_x, m_h + m_y);
                canvas.translate(m_x, m_y);
                canvas.drawRect(0,0,m_w,m_h,m_whitePaint);
                canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
                // Only the drawer sees the unfinished stroke; the guesser branch draws only
                // committed strokes.
                canvas.drawPath(drawPath, drawPaint);
                canvas.translate(-m_x, -m_y);
                canvas.restore();

                if (m_state.state == 3) { //correct word
                    Rect bounds = new Rect();
                    m_txtPaint.setColor(0xffd3c67e);
                    m_txtPaint.setTextSize(36*density);
                    m_txtPaint.getTextBounds(gamePage.name, 0, gamePage.name.length(), bounds);
                    float xx = m_x + m_w * 0.5f - (bounds.width() + m_checkBmp.getWidth() * 1.5f) * 0.5f;
                    float yy = m_y + m_h + 30 * density + bounds.height() * 0.5f;
                    canvas.drawBitmap(m_checkBmp, xx, yy - 25 * density, m_whitePaint);
                    canvas.drawText(gamePage.name, xx + m_checkBmp.getWidth() * 1.5f, yy, m_txtPaint);
                }else {
                    //btn skip
                    float btnW = m_w*0.4f;
                    float xx = m_x+m_w*0.5f-btnW*1.1f;
                    float yy = m_y+m_h+(10*density);
                    float btnH = 45*density;
                    drawButton(canvas,"ข้าม",xx,yy,btnW,btnH,null,m_clickBtnInx == 200,0);

                    //btn correct
                    xx = m_x+m_w*0.5f+btnW*0.1f;
                    drawButton(canvas,"ทายถูก",xx,m_y+m_h+(10*density),btnW,btnH,m_checkBmp,m_clickBtnInx == 201,0);
                }


                m_fillPaint.setColor(0xff000000);
                // A black rounded box behind the active tool marks pen or eraser.
                if (m_isErase)
                    canvas.drawRoundRect(m_x + (15 * density), m_y + (65 * density), m_x + (60 * density), m_y + (110 * density), 6 * density, 6 * density, m_fillPaint);
                else
                    canvas.drawRoundRect(m_x + (15 * density), m_y + (15 * density), m_x + (60 * density), m_y + (60 * density), 6 * density, 6 * density, m_fillPaint);

                drawButton(canvas,null,m_x+(15*density),m_y+(15*density),45*density,45*density,m_penBmp,m_clickBtnInx == 100,6*density);
                drawButton(canvas,null,m_x+(15*density),m_y+(65*density),45*density,45*density,m_eraseBmp,m_clickBtnInx == 101,6*density);

                //color
                float cs = 12 * density;
                m_line2Paint.setColor(0xffd3c67e);
                for (int i = 0; i < m_colorList.length; ++i) {
                    // A pressed color circle is drawn at alpha 0x88; the selected color also gets
                    // a gold ring.
                    if (m_clickBtnInx == i)
                        m_fillPaint.setColor(m_colorList[i] & 0x88ffffff);
                    else
                        m_fillPaint.setColor(m_colorList[i]);
                    canvas.drawCircle(m_x + m_w - (30 * density), m_y + (i * 32 + 30) * density, cs, m_fillPaint);
                    if (i == m_selectColorInx)
                        canvas.drawCircle(m_x + m_w - (30 * density), m_y + (i * 32 + 30) * density, cs, m_line2Paint);
                }
            }
        }else {
            drawTextAlign(canvas, "หมวด " + gameMod.name, 0xffd3c67e, 24, canvasW * 0.5f, 20 * density, 0);

            //draw canvas
            canvas.save();
            canvas.clipRect(m_x, m_y, m_w + m_x, m_h + m_y);
            canvas.translate(m_x, m_y);
            canvas.drawRect(0, 0, m_w, m_h, m_whitePaint);
            canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
            canvas.translate(-m_x, -m_y);
            canvas.restore();

            if (m_state.state == 3) { //correct word
                Rect bounds = new Rect();
                m_txtPaint.setColor(0xffd3c67e);
                m_txtPaint.setTextSize(36 * density);
                m_txtPaint.getTextBounds(gamePage.name, 0, gamePage.name.length(), bounds);
                float xx = m_x + m_w * 0.5f - (bounds.width() + m_checkBmp.getWidth() * 1.5f) * 0.5f;
                float yy = m_y + m_h + 30 * density + bounds.height() * 0.5f;
                canvas.drawBitmap(m_checkBmp, xx, yy - 25 * density, m_whitePaint);
                canvas.drawText(gamePage.name, xx + m_checkBmp.getWidth() * 1.5f, yy, m_txtPaint);
            }else {
                // Guessers see only the letter slots of the word until state 3 reveals it.
                drawHint(canvas, gamePage.name, 0xffd3c67e, 36, m_x + m_w * 0.5f, m_y + m_h + 40 * density);
            }
        }

        if (m_isMulti) {
            // Locates the drawer's position in mUsers. Tiles are w/3 wide, three per row, starting
            // 2w/3 above the bottom.
            int i = 0;
            ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
            for (; i < users.size(); ++i) {
                if (users.get(i).user_id == m_state.drawer_id) break;
            }

            if (i < users.size()) {
                float w = canvas.getWidth()/3.0f;
                int px = i % 3;
                int py = i / 3;
                // The RectF is built with width and height in the right and bottom slots, then
                // converted. User 4 lands in column 1, row 1, with top at height - w.
                RectF r = new RectF(px * w, canvas.getHeight() - w * (2 - py), w, 25 * density);
                r.right += r.left;
                r.bottom += r.top;
                canvas.drawRect(r, m_gradPaint);
                drawTextAlign(canvas, "ตาคุณวาด", 0xff000000, 24, (r.left + r.right) * 0.5f, (r.top + r.bottom) * 0.5f, 0);
            }else {
                // If the drawer is no longer listed, the timer is set to 1 so the next tick of the
                // round timer ends the turn.
                m_state.timeCounter = 1;
            }
        }
    }

    /**
     * CLEAR makes painted pixels of canvasBitmap transparent, which shows the white rectangle
     * drawn beneath it in onDraw. A null transfer mode restores normal painting.
     */
    public void setErase(boolean isErase){
        // check for erase state
        PorterDuffXfermode pdMode = null;

        // set erase true or false
        if(isErase) pdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // set xfer mode
        drawPaint.setXfermode(pdMode);
    }

    /**
     * Clears the bitmap to transparent and returns to pen mode; it runs on each new page and after
     * each resize.
     */
    public void startNew(){
        // clear canvas and reset erase to false
        if (drawCanvas != null) drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        m_isErase = false;
        setErase(m_isErase);
    }
}
