/*
 * Renders a crocodile board in which tapping a tooth removes it, and one randomly chosen hidden
 * tooth ends the round with the closed-mouth image. In single mode a tap updates state directly
 * and a finished round restarts itself after the fade. In multi mode taps, starts and turn changes
 * become TokClient messages, and onUpdateMessage applies the ones that come back. The host picks
 * the losing tooth and rotates turns. Positions are kept in a 698 by 694 design space that
 * onSizeChanged maps to the screen with m_x, m_y and m_scale; onDraw and onTouchEvent both rely on
 * that mapping.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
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
import com.minenex.rockmountain.tok.TokClient;
import com.minenex.rockmountain.tok.TokClient.TUser;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTrapView extends View
{
    public interface GameListener
    {
        void onEndGame(int score);
    }

    private GameListener m_callback = null;

    public void setGameListener(GameListener listener)
    {
        m_callback = listener;
    }

    private Context m_context;
    private Bitmap m_bgwoodBmp, m_croc0Bmp, m_toothBmp, m_crocCloseBmp;
    private Paint m_darkBlendPaint, m_whitePaint, m_gradPaint, m_grayPaint, m_txtPaint;
    /**
     * One flag per tooth slot, true while the tooth is still shown and can be tapped; init sizes
     * it to match m_teethPts.
     */
    private boolean[] m_teethAvailable;
    /**
     * Top-left corners of the teeth in the 698 by 694 design space, filled by init for the chosen
     * tooth count.
     */
    private Point[] m_teethPts;
    private Point m_teethSize;
    /**
     * Must be 6, 8, 10 or 12 when init runs, because those are the only layouts the switch
     * defines.
     */
    public int m_teethCount = 10;
    public boolean m_isMulti = false;
    /**
     * Opacity of the floating result text; 0 hides it, and mAlphaTick counts it down from 255.
     */
    private int m_textAlpha = 0;
    private String m_textOut = "";

    private int m_score;
    private boolean m_isGameOver;
    private boolean m_isStart;
    private int m_selectedToothInx;
    /**
     * Index of the losing tooth, drawn at random locally in single mode or by the host in multi
     * mode.
     */
    private int m_endToothInx;
    /**
     * Id of the user whose turn it is in multi mode; onTouchEvent compares it with the logged-in
     * user's id.
     */
    private int m_player_id = 0;

    public GameTrapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        Resources res = getResources();
        m_bgwoodBmp = BitmapFactory.decodeResource(res, R.drawable.bgwood);
        m_croc0Bmp = BitmapFactory.decodeResource(res, R.drawable.g_croc0);
        m_crocCloseBmp = BitmapFactory.decodeResource(res, R.drawable.g_croc_close);
        m_toothBmp = BitmapFactory.decodeResource(res, R.drawable.g_croc_tooth);
        m_darkBlendPaint = new Paint();
        m_darkBlendPaint.setColor(0xff000000);
        m_darkBlendPaint.setAlpha(0x80);
        m_whitePaint = new Paint();
        m_gradPaint = new Paint();
        m_grayPaint = new Paint();
        ColorMatrix gmat = new ColorMatrix();
        gmat.setSaturation(0);
        // The explicit matrix replaces the saturation matrix set just before it, scaling each of
        // red, green and blue by 0.6 while keeping alpha.
        gmat.set(new float[] {0.6f, 0, 0, 0, 0, 0, 0.6f, 0, 0, 0, 0, 0, 0.6f, 0, 0, 0, 0, 0, 1f, 0,});
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(gmat));

        m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xffd3c67e);
        // Default size of 32 density-independent units; drawTextAlign resets the size on every
        // call.
        float defPSize = res.getDisplayMetrics().density * 32.f;
        m_txtPaint.setTextSize(defPSize);
    }


    public void init()
    {
        // Set m_isMulti and m_teethCount before calling init, since both are read here.
        switch (m_teethCount)
        {
        case 6:
            m_teethSize = new Point(62, 82);
            m_teethPts = new Point[]{
                    new Point(108, 309),
                    new Point(191, 389),
                    new Point(272, 482),
                    new Point(365, 482),
                    new Point(446, 389),
                    new Point(530, 309),
            };
            break;
        case 8:
            m_teethSize = new Point(62, 82);
            m_teethPts = new Point[]{
                    new Point(41, 254),
                    new Point(121, 324),
                    new Point(202, 404),
                    new Point(272, 482),
                    new Point(365, 482),
                    new Point(436, 404),
                    new Point(517, 324),
                    new Point(597, 254),
            };
            break;
        case 10:
            m_teethSize = new Point(46, 61);
            m_teethPts = new Point[]{
                    new Point(74, 303),
                    new Point(129, 349),
                    new Point(180, 398),
                    new Point(233, 463),
                    new Point(288, 502),
                    new Point(365, 502),
                    new Point(419, 463),
                    new Point(472, 398),
                    new Point(523, 349),
                    new Point(578, 303),
            };
            break;
        case 12:
            m_teethSize = new Point(46, 61);
            m_teethPts = new Point[]{
                    new Point(37, 250),
                    new Point(75, 303),
                    new Point(129, 349),
                    new Point(180, 397),
                    new Point(233, 462),
                    new Point(288, 502),
                    new Point(364, 502),
                    new Point(419, 462),
                    new Point(472, 397),
                    new Point(523, 349),
                    new Point(577, 303),
                    new Point(616, 250),
            };
            break;
        }

        // Every slot starts false; startGame or a startgame message later marks them all
        // available.
        m_teethAvailable = new boolean[m_teethPts.length];
        m_selectedToothInx = -1;
        // Single mode starts at once, while multi mode shows the waiting overlay until a startgame
        // message arrives.
        m_isStart = !m_isMulti;
        if (!m_isMulti)
        {
            startGame();
        }
    }

    /**
     * Drops any queued fade or restart posts so neither runs after the view is discarded.
     */
    public void destroy()
    {
        mHandler.removeCallbacks(mAlphaTick);
        mHandler.removeCallbacks(mEndTick);
    }

    public void startGame()
    {
        if (m_isMulti)
        {
            // In multi mode only the host acts: it chooses the losing tooth and broadcasts it with
            // the first player's id, and the board is reset when that startgame message is
            // handled.
            if (TokClient.getInstance().mIsHost)
            {
                m_endToothInx = new Random().nextInt(m_teethPts.length);

                JSONObject data = new JSONObject();
                try
                {
                    data.put("player_id", m_player_id);
                    data.put("endToothInx", m_endToothInx);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                TokClient.getInstance().sendJSONObj("startgame", -1, data);
            }
        } else
        {
            // Single-mode reset: all teeth back, a new random losing tooth, score to zero.
            m_isGameOver = false;
            for (int i = 0; i < m_teethPts.length; ++i)
            {
                m_teethAvailable[i] = true;
            }

            m_endToothInx = new Random().nextInt(m_teethPts.length);
            m_score = 0;
            invalidate();
        }
    }

    public void clickTeeth(int index)
    {
        // In multi mode the tap is only sent out; the tooth is removed when a clickTeeth message
        // reaches onUpdateMessage.
        if (m_isMulti)
        {
            JSONObject data = new JSONObject();
            try
            {
                data.put("teeth_index", index);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            TokClient.getInstance().sendJSONObj("clickTeeth", -1, data);
        } else
        {
            m_teethAvailable[index] = false;
            // Tapping the losing tooth ends the round; after the fade, mAlphaTick queues mEndTick,
            // which restarts the game.
            if (m_endToothInx == index)
            {
                m_isGameOver = true;
                m_textOut = "คุณพลาด";
                m_textAlpha = 255;
                mHandler.removeCallbacks(mAlphaTick);
                mHandler.post(mAlphaTick);
            } else
            {
                // Each surviving tap adds 10, so clearing all 9 safe teeth of a 10-tooth board
                // scores 90.
                m_score += 10;
                m_textOut = "คุณรอด";
                m_textAlpha = 255;
                mHandler.removeCallbacks(mAlphaTick);
                mHandler.post(mAlphaTick);
            }
        }
    }

    public void onUpdateMessage(String type, JSONObject jsonObj)
    {
        if (type.equals("ready2start"))
        {
            boolean isReady = true;
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int cnt = users.size();
            for (int i = 0; i < cnt; ++i)
            {
                TUser u = users.get(i);
                // Play begins only when every listed user has isready equal to 2.
                if (u.isready != 2)
                {
                    isReady = false;
                    break;
                }
            }

            if (isReady)
            {
                // The host makes the first listed user the first player; startGame does nothing on
                // non-host devices.
                if (TokClient.getInstance().mIsHost)
                {
                    m_player_id = TokClient.getInstance().mUsers.get(0).user_id;
                }
                startGame();
            }
        } else if (type.equals("startgame"))
        {
            m_isStart = true;
            try
            {
                m_player_id = jsonObj.getInt("player_id");
                m_endToothInx = jsonObj.getInt("endToothInx");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            m_isGameOver = false;
            for (int i = 0; i < m_teethPts.length; ++i)
            {
                m_teethAvailable[i] = true;
            }

            m_score = 0;
            invalidate();
        } else if (type.equals("nextplayer"))
        {
            m_isStart = true;
            try
            {
                m_player_id = jsonObj.getInt("player_id");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            invalidate();
        } else if (type.equals("clickTeeth"))
        {
            try
            {
                int index = jsonObj.getInt("teeth_index");
                // Out-of-range indexes from a message are ignored, so the array access below
                // cannot fail.
                if (index < 0 || index >= m_teethAvailable.length)
                {
                    return;
                }
                m_teethAvailable[index] = false;
                if (m_endToothInx == index)
                {
                    m_isGameOver = true;
                    m_textOut = "คุณพลาด";
                    m_textAlpha = 255;
                    mHandler.removeCallbacks(mAlphaTick);
                    mHandler.post(mAlphaTick);
                } else
                {
                    m_score += 10;
                    m_textOut = "คุณรอด";
                    m_textAlpha = 255;
                    mHandler.removeCallbacks(mAlphaTick);
                    mHandler.post(mAlphaTick);

                    // After a safe tap the host passes the turn to the next user in list order,
                    // wrapping around: with 3 users, index 2 passes to index 0.
                    if (TokClient.getInstance().mIsHost)
                    {
                        // find next user
                        ArrayList<TUser> users = TokClient.getInstance().mUsers;
                        for (int i = 0; i < users.size(); ++i)
                        {
                            if (users.get(i).user_id == m_player_id)
                            {
                                m_player_id = users.get((i + 1) % users.size()).user_id;
                                break;
                            }
                        }
                        JSONObject data = new JSONObject();
                        try
                        {
                            data.put("player_id", m_player_id);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        TokClient.getInstance().sendJSONObj("nextplayer", -1, data);
                    } else
                    {
                        // Non-host devices clear the turn until the host's nextplayer message
                        // names the next player.
                        m_player_id = -1;
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!m_isStart) return false;
        if (m_isGameOver) return false;
        if (m_isMulti)
        {
            // In multi mode only the user whose turn it is may tap.
            if (m_player_id != RMApi.GetApi().m_user.id) return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Only ACTION_DOWN is handled; returning true for it claims the gesture.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
        {
            int minT = -1;
            float minDist = Float.MAX_VALUE;
            for (int i = 0; i < m_teethPts.length; ++i)
            {
                if (!m_teethAvailable[i]) continue;
                // Measures from the tooth's center, mapped from design space to screen pixels, to
                // the touch point, and keeps the nearest tooth still standing.
                float fx = m_x + m_scale * (0.5f * m_teethSize.x + m_teethPts[i].x) - x;
                float fy = m_y + m_scale * (0.5f * m_teethSize.y + m_teethPts[i].y) - y;
                float fd2 = fx * fx + fy * fy;
                if (fd2 < minDist)
                {
                    minDist = fd2;
                    minT = i;
                }
            }
            m_selectedToothInx = -1;
            // The threshold is the squared diagonal of m_teethSize in its stored units: for 46 by
            // 61 it is 2116 + 3721 = 5837, a radius of about 76 pixels.
            int targetDist = m_teethSize.x * m_teethSize.x + m_teethSize.y * m_teethSize.y;
            if (minDist < targetDist)
            {
                clickTeeth(minT);
            }
            invalidate();
            return true;
        } else
        {
            return false;
        }
    }

    private void drawTextAlign(Canvas canvas, String text, int color, int psize, float x, float y, int align)
    {
        Resources res = getResources();
        Rect tbound = new Rect();
        m_txtPaint.setColor(color);
        m_txtPaint.setTextSize(psize * res.getDisplayMetrics().density);
        m_txtPaint.getTextBounds(text, 0, text.length(), tbound);
        // Bit 1 keeps x as the left edge; otherwise bit 2 makes x the right edge, and with neither
        // bit the text is centered on x.
        if ((align & 1) == 0)
        {
            x -= (align & 2) != 0 ? tbound.width() : tbound.width() * 0.5f;
        }
        // Bit 4 moves the text down by its full height, bit 8 leaves y as the baseline, and with
        // neither the text is centered on y.
        if ((align & 4) != 0)
        {
            y += tbound.height();
        } else if ((align & 8) == 0)
        {
            y += tbound.height() * 0.5f;
        }
        canvas.drawText(text, x, y, m_txtPaint);
    }

    private float m_w, m_h, m_x, m_y;
    private float m_scale = 1f;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int height = h;
        if (m_isMulti)
        {
            // Multi mode keeps the bottom 2w/3 pixels for two rows of w/3-sized player squares, so
            // the board fits in the rest.
            height -= 2 * w / 3;
        }
        Log.d("RockMountain", "onSizeChanged " + w + ", " + height);
        // Fits the 698 by 694 board to 80% of the space: for w 1080 and h 1920 in single mode, m_w
        // is 864, m_h about 859, m_x 108, m_y about 530 and m_scale about 1.238.
        m_w = Math.min(w, (float) height * 698 / 694) * 0.8f;
        m_h = 694 * m_w / 698;
        m_x = (w - m_w) * 0.5f;
        m_y = (height - m_h) * 0.5f;
        m_scale = m_w / 698;

        // Gold gradient across the full width, used behind the turn label.
        Shader mShader = new LinearGradient(0, 0, w, 0, new int[] { 0xffcda33b, 0xfffced8b, 0xffcda33b }, new float[] { 0, 0.5f, 1 }, Shader.TileMode.MIRROR);
        m_gradPaint.setShader(mShader);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        int height = h;
        if (m_isMulti)
        {
            height -= 2 * w / 3;
        }

        // The wood image fills only the lower half of the board area.
        canvas.drawBitmap(m_bgwoodBmp, new Rect(0, 0, m_bgwoodBmp.getWidth(), m_bgwoodBmp.getHeight()),
                new RectF(0, height * 0.5f, w, height), m_whitePaint);
        drawTextAlign(canvas, m_score + "", 0xffd3c67e, 48, w * 0.5f, 40 * density, 0);
        drawTextAlign(canvas, "คะแนน", 0xffd3c67e, 24, w * 0.5f, 70 * density, 0);
        // Once the losing tooth is hit, the closed-mouth image replaces the open mouth and teeth.
        if (m_isGameOver)
        {
            canvas.drawBitmap(m_crocCloseBmp, new Rect(0, 0, m_crocCloseBmp.getWidth(),
                    m_crocCloseBmp.getHeight()), new RectF(m_x, m_y, m_w + m_x, m_h + m_y), m_whitePaint);
        } else
        {
            canvas.drawBitmap(m_croc0Bmp, new Rect(0, 0, m_croc0Bmp.getWidth(), m_croc0Bmp.getHeight()),
                    new RectF(m_x, m_y, m_w + m_x, m_h + m_y), m_whitePaint);

            for (int i = 0; i < m_teethPts.length; ++i)
            {
                if (m_teethAvailable[i])
                {
                    canvas.drawBitmap(m_toothBmp, new Rect(0, 0, m_toothBmp.getWidth(), m_toothBmp.getHeight()), new RectF(
                            m_x + m_scale * m_teethPts[i].x,
                            m_y + m_scale * m_teethPts[i].y,
                            m_x + m_scale * (m_teethPts[i].x + m_teethSize.x),
                            m_y + m_scale * (m_teethPts[i].y + m_teethSize.y)),
                            m_selectedToothInx == i ? m_grayPaint : m_whitePaint);
                }
            }
        }
        // Before the start, a half-transparent black layer and the waiting text cover the board
        // area.
        if (!m_isStart)
        {
            canvas.drawRect(0, 0, w, height, m_darkBlendPaint);
            drawTextAlign(canvas, "กำลังรอผู้เล่น", 0xffd3c67e, 48, w * 0.5f, height * 0.5f, 0);
        } else if (m_isMulti)
        {
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int i = 0;
            for (; i < users.size(); ++i)
            {
                TUser u = users.get(i);
                if (u.user_id == m_player_id) break;
            }
            if (i < users.size())
            {
                // Each player cell is w/3 wide and set in a 3-column grid in the bottom area; for
                // index 4, col is 1 and row is 1, so the label sits at left w/3 and top h - w/3.
                float plw = canvas.getWidth() / 3f;
                float plh = plw;
                int col = i % 3;
                int row = i / 3;
                RectF dst = new RectF(col * plw, canvas.getHeight() - (2 - row) * plh, plw, 25 * density);
                // The constructor received width and height in the right and bottom fields, so
                // adding the origin turns them into edges.
                dst.right += dst.left;
                dst.bottom += dst.top;
                canvas.drawRect(dst, m_gradPaint);
                drawTextAlign(canvas, "ตาคุณแล้ว", 0xff000000, 24, (dst.left + dst.right) * 0.5f, (dst.top + dst.bottom) * 0.5f, 0);
            } else if (TokClient.getInstance().mIsHost)
            {
                m_player_id = users.get(0).user_id;
                JSONObject data = new JSONObject();
                try
                {
                    data.put("player_id", m_player_id);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                TokClient.getInstance().sendJSONObj("nextplayer", -1, data);
            } else
            {
                m_player_id = -1;
            }
        }

        if (m_textAlpha != 0)
        {
            // Puts the fading alpha into the top byte of the gold color; at alpha 255 this gives
            // 0xffd3c67e.
            drawTextAlign(canvas, m_textOut, 0xd3c67e | (m_textAlpha << 24), 48, w * 0.5f, height * 0.5f, 0);
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mAlphaTick = new Runnable()
    {

        @Override
        public void run()
        {
            invalidate();
            // Steps of 5 every 30 ms take 255 down to 0 in 51 runs, about 1.5 seconds, and the
            // 52nd run goes below zero and stops the fade.
            m_textAlpha -= 5;
            if (m_textAlpha < 0)
            {
                m_textAlpha = 0;
                // Only a lost round is followed by a restart, 200 ms after the fade ends.
                if (m_isGameOver)
                {
                    mHandler.postDelayed(mEndTick, 200);
                }
            } else
            {
                mHandler.postDelayed(this, 30);
            }
        }
    };

    private Runnable mEndTick = new Runnable()
    {

        @Override
        public void run()
        {
            // In single mode this resets the board; in multi mode only the host acts, picking a
            // new losing tooth and broadcasting it.
            startGame();
        }
    };
}
