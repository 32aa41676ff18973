/*
 * Draws the game and keeps its timing. While a round runs, a main-looper Runnable redraws every 50
 * ms and moves m_page_index on one page per 100 ms, so the shown page name cycles until a tap
 * stops it. In single-player the round starts in init, and taps start or stop it locally. In
 * multiplayer the host picks a start offset, the current player and the next player and broadcasts
 * "startgame". Rounds start and stop only when "startgame" and "stopgame" messages reach
 * onUpdateMessage, and only the user whose turn it is can tap.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameSession;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTryView extends View {

    /**
     * Set by the activity before init(); selects local play or play driven by TokClient messages.
     */
    public boolean m_isMulti = false;
    /**
     * True while pages cycle; a tap then stops the round, otherwise a tap starts the next one.
     */
    private boolean m_isRun = false;
    /**
     * False until the first round starts; until then taps are ignored and onDraw shows the waiting
     * text.
     */
    private boolean m_isStart = false;
    private int m_page_index = 0;
    private int m_page_count = 0;
    /**
     * Backdated by the start offset, so the time elapsed since it gives the current page.
     */
    private long m_starttime = 0;
    /**
     * User ids taken from the start message: whose tap stops the running round, and whose tap
     * starts the next. Both are -1 before any round.
     */
    private int m_player_id = -1;
    private int m_next_id = -1;


    private Paint m_darkBlendPaint;

    private Context m_context;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run redraws, recomputes the page and reposts itself after 50 ms, so it loops until
     * removed from mHandler. Example: 5 pages, offset 300 ms, 950 ms after start gives elapsed
     * 1250 ms, 1250/100 = 12, and 12 % 5 = page 2. m_page_count must be positive.
     */
    private Runnable mRunnerTick = new Runnable() {
        @Override
        public void run() {
            invalidate();

            long curtime = System.currentTimeMillis();
            m_page_index = (int)((curtime - m_starttime) / 100) % m_page_count;

            mHandler.postDelayed(this,50);
        }
    };

    private Paint m_gradPaint;
    private Paint m_txtPaint;
    private TextPaint paint;


    public GameTryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(Color.BLACK);
        // Half-transparent black, used to dim the view before the first round.
        m_darkBlendPaint.setAlpha(0x80);

        m_gradPaint = new Paint();

        m_txtPaint = new Paint();
        Typeface db_sharp_x = Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf");
        m_txtPaint.setTypeface(db_sharp_x);
        m_txtPaint.setColor( 0xffd3c67e );
        // Text size is in dp scaled by density. drawTextAlign overwrites both colour and size on
        // every call.
        m_txtPaint.setTextSize(32 * getResources().getDisplayMetrics().density);

        // A separate anti-aliased TextPaint for the wrapped page name drawn through StaticLayout.
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(db_sharp_x);
    }

    public void init() {

        RMGameSession gameSession = RMApi.GetApi().m_gameSession;
        // The page count is that of the session's selected game type and module; the tick and
        // onDraw index into the same list.
        m_page_count = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index).gamePages.size();
        m_page_index = 0;
        m_isRun = false;
        m_isStart = false;
        m_starttime = 0;
        m_player_id = -1;
        m_next_id = -1;

        // Single-player starts right away. Multiplayer waits until the host sees every user ready.
        if ( !m_isMulti ) {
            startGame();
        }
    }

    public void destroy() {
        // Stops the tick loop; the view keeps its last drawn state.
        mHandler.removeCallbacks(mRunnerTick);
    }

    public void startGame() {
        if (m_isMulti) {

            if (TokClient.getInstance().mIsHost) {
                JSONObject data = new JSONObject();

                Random rand = new Random();
                // A random offset in whole 100 ms steps, from 0 to (m_page_count-1)*100, picks the
                // starting page. Random.nextInt rejects a page count of zero.
                long startTick = rand.nextInt(m_page_count) * 100;

                // Rotates to the user after the last player, wrapping around; the first round
                // starts with the first user. If the last player has left, the first user plays.
                if (m_player_id != -1) {
                    ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
                    int i;
                    for ( i=0; i<users.size(); i++) {
                        TokClient.TUser user = users.get(i);
                        if (user.user_id == m_player_id) {
                            m_player_id = users.get((i + 1) % users.size()).user_id;
                            break;
                        }
                    }
                    if (i == users.size()) m_player_id = users.get(0).user_id;
                } else {
                    m_player_id = TokClient.getInstance().mUsers.get(0).user_id;
                }

                // The next player is the user after the current one, wrapping around. With users
                // A, B, C and C playing, the next is A; with a single user, it is that same user.
                ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
                for ( int i=0; i<users.size(); i++) {
                    TokClient.TUser user = users.get(i);
                    if (user.user_id == m_player_id) {
                        m_next_id = users.get((i + 1) % users.size()).user_id;
                        break;
                    }
                }

                try {
                    data.put("offset", startTick);
                    data.put("player_id", m_player_id);
                    data.put("next_id", m_next_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // startGame sets no local round state for the host. m_isRun and the times change
                // only in onUpdateMessage's "startgame" branch.
                TokClient.getInstance().sendJSONObj("startgame", -1, data);

            } else {
                // A non-host asks for a round with "reqstartgame".
                TokClient.getInstance().sendJSONObj("reqstartgame", 1, null);
            }

        } else {
            // Single-player backdates the start by a random multiple of 100 ms so the first page
            // is random. Removing the callback before posting keeps a second loop from running
            // alongside.
            m_isStart = true;

            Random rand = new Random();

            m_starttime = System.currentTimeMillis();
            m_starttime -= rand.nextInt(m_page_count) * 100;

            m_isRun = true;
            mHandler.removeCallbacks(mRunnerTick);
            mHandler.post(mRunnerTick);
        }
    }

    public void stopGame() {
        if ( m_isMulti ) {
            JSONObject data = new JSONObject();
            // Moves the page on by two, wrapping, and broadcasts it as the final page; page 4 of 5
            // becomes (4+2)%5 = 1. The local tick keeps running until a "stopgame" message is
            // handled.
            m_page_index = (m_page_index + 2) % m_page_count;
            try {
                data.put("page_index", m_page_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TokClient.getInstance().sendJSONObj("stopgame",-1, data);
        } else {
            // Single-player freezes on the page the tick last computed and redraws it.
            m_isRun = false;
            mHandler.removeCallbacks(mRunnerTick);
            invalidate();
        }
    }

    public void onUpdateMessage(String cmd, JSONObject obj) {

        // Only the host acts, and only when every user in mUsers has isready equal to 2.
        if (cmd.equals("ready2start")) {

            boolean isReady = true;

            ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
            int userCount = users.size();

            for ( int i=0; i<userCount; i++) {
                TokClient.TUser user = users.get(i);
                if ( user.isready != 2 ) {
                    isReady = false;
                    break;
                }
            }

            if ( isReady) {
                // start game
                if ( TokClient.getInstance().mIsHost ) {
                    startGame();
                }
            }

        } else if (cmd.equals("reqstartgame")) {
            // startGame decides by mIsHost whether to broadcast a new round or send a request.
            startGame();
        } else if (cmd.equals("startgame")) {

            // Applies the host's round: the turn ids, and a start time backdated by the offset so
            // this device shows the same page sequence. If a field is missing, the exception is
            // printed and fields not yet read keep their old values, but the round still starts.
            m_isStart = true;

            try {
                m_next_id = obj.getInt("next_id");
                m_player_id = obj.getInt("player_id");
                long startTick = obj.getLong("offset");

                m_starttime = System.currentTimeMillis();
                m_starttime -= startTick;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            m_isRun = true;
            mHandler.removeCallbacks(mRunnerTick);
            mHandler.post(mRunnerTick);

        } else if (cmd.equals("stopgame")) {
            // Stops the loop and shows the page the sender chose, so devices that handle it land
            // on the same page.
            m_isRun = false;
            mHandler.removeCallbacks(mRunnerTick);
            try {
                m_page_index = obj.getInt("page_index");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false before the first round lets the touch pass on unhandled.
        if (!m_isStart) {
            return false;
        }

        // The current player may stop a running round and only the next player may start one. Both
        // are compared with the signed-in RMApi user.
        if (m_isMulti) {
            if (m_isRun) {
                if (m_player_id != RMApi.GetApi().m_user.id) {
                    return false;
                }
            } else {
                if (m_next_id != RMApi.GetApi().m_user.id) {
                    return false;
                }
            }
        }

        switch (event.getAction()) {
            // ACTION_DOWN is consumed with true, because otherwise Android delivers no ACTION_UP
            // for the gesture.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:

                // The tap acts on release and toggles between starting and stopping.
                if (!m_isRun) {
                    startGame();
                } else {
                    stopGame();
                }

                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The logged height matches the area onDraw uses, since multiplayer leaves width*2/3 at
        // the bottom for the player boxes.
        Log.d("RockMountain","onSizeChanged " + w + ", " + ( m_isMulti ? (h-(w*2/3)) : h ));

        // A horizontal gradient across the full width, lighter in the middle, rebuilt on every
        // size change. It fills the turn banner.
        m_gradPaint.setShader(new LinearGradient(0, 0, w, 0, new int[]{0xffcda33b,0xfffced8b,0xffcda33b}, new float[] {0.0f,0.5f,1.0f}, Shader.TileMode.MIRROR));
    }

    // align 0 centres the text on (x, y); bits 1/2 change the horizontal anchor, bits 4/8 the vertical one
    private void drawTextAlign(Canvas canvas, String text, int color, int size, float x, float y, int align ) {
        // Example with align 0: text 100 px wide and 40 px high at (200, 300) is drawn at (150,
        // 320). The y shift moves the baseline that drawText uses.
        Rect bounds = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(size * getResources().getDisplayMetrics().density);
        m_txtPaint.getTextBounds(text, 0, text.length(), bounds);
        if ((align & 1) == 0) {
            if ( (align & 2) != 0) {
                x -= bounds.width();
            } else {
                x -= bounds.width() * 0.5f;
            }
        }
        if ((align & 4) != 0) {
            y += bounds.height();
        } else if ((align & 8) == 0) {
            y += bounds.height() * 0.5f;
        }
        canvas.drawText(text, x, y, m_txtPaint);
    }

    /**
     * Centres the wrapped block on (x, y) by shifting it left by half the width and up by half its
     * measured height.
     */
    private void drawMultilineText(Canvas canvas, String text, int color, int size, float x, float y, int width) {
        paint.setColor(color);
        paint.setTextSize(size * getResources().getDisplayMetrics().density);

        // Wraps the text to the given width and centres each line. Spacing multiplier 1 and extra
        // 0 keep the default line height.
        StaticLayout staticLayout = new StaticLayout(text, paint,width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        int textHeight = staticLayout.getHeight();

        // save the canvas for later
        canvas.save();

        // translate the canvas to the position where we want to start
        // drawing the text.  If we don't do this, the text will
        // always draw into the upper left corner of the screen.  This
        // way, we can draw the text anywhere we like.
        canvas.translate(x - width * 0.5f,y - textHeight * 0.5f);

        // draw the text to the canvas
        staticLayout.draw(canvas);

        // restore the canvas - undo the translation.
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int view_width = canvas.getWidth();
        int view_height = canvas.getHeight();
        float density = getResources().getDisplayMetrics().density;

        if (m_isMulti) {
            // Multiplayer reserves two rows of width/3 squares (width*2/3 in all) at the bottom,
            // so centring uses only the space above.
            view_height -= (view_width*2/3);
        }

        if (!m_isStart) {
            // Before the first round, dims the play area and centres the waiting message in it.
            canvas.drawRect(0,0,view_width,view_height,m_darkBlendPaint);

            drawTextAlign(canvas,"กำลังรอผู้เล่น",0xffd3c67e,48,view_width*0.5f,view_height*0.5f,0);
        } else {

            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            // The page name comes from the same page list that init counted.
            String page_name = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index).gamePages.get(m_page_index).name;

            drawMultilineText(canvas,page_name,0xffffffff,48,view_width*0.5f,view_height*0.5f,(int)(view_width*0.9f));

            if (m_isMulti) {
                ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;

                if ( m_isRun ) {
                    // text player
                    int p=0;
                    for (; p<users.size(); p++) {
                        if (users.get(p).user_id == m_player_id) {
                            break;
                        }
                    }
                    // Users map to a 3-column grid at the bottom: index p is column p%3, row p/3.
                    // The RectF is built as left, top, width and height, then turned into right
                    // and bottom. Example: width 900 and p = 4 give box 300, left 300, top
                    // height-300, right 600, and a 25 dp banner at the top of that box.
                    if ( p < users.size() ) {
                        float boxsize = canvas.getWidth() / 3.0f;
                        int i = p % 3;
                        int j = p / 3;
                        RectF r = new RectF(i*boxsize, canvas.getHeight() - ((2-j)*boxsize), boxsize, 25 * density );
                        r.right += r.left;
                        r.bottom += r.top;
                        canvas.drawRect(r, m_gradPaint);
                        drawTextAlign(canvas, "ตาคุณแล้ว", 0xff000000, 24, (r.left + r.right) * 0.5f, (r.top + r.bottom) * 0.5f, 0);
                    } else if (TokClient.getInstance().mIsHost) {
                        // If the player is no longer in the user list, the host starts a new round
                        // from here, inside onDraw; the others follow its "startgame".
                        startGame();
                    }
                }

                // When stopped, the banner marks the next player. If that user is missing from the
                // list, this device calls startGame, which broadcasts on the host and sends a
                // request elsewhere.
                if ( !m_isRun ) {
                    // text player
                    int p=0;
                    for (; p<users.size(); p++) {
                        if (users.get(p).user_id == m_next_id) {
                            break;
                        }
                    }
                    if ( p < users.size() ) {
                        float boxsize = canvas.getWidth() / 3.0f;
                        int i = p % 3;
                        int j = p / 3;
                        RectF r = new RectF(i * boxsize, canvas.getHeight() - ((2 - j) * boxsize), boxsize, 25 * density);
                        r.right += r.left;
                        r.bottom += r.top;
                        canvas.drawRect(r, m_gradPaint);
                        drawTextAlign(canvas, "ตาคุณแล้ว", 0xff000000, 24, (r.left + r.right) * 0.5f, (r.top + r.bottom) * 0.5f, 0);
                    }
                    else {
                        startGame();
                    }
                }
            }
        }
    }
}
