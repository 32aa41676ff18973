/*
 * Draws and runs a spin-the-bottle round on a wood background. Players sit evenly around a central
 * bottle. The current player holds a center button to spin it and releases to let it slow down,
 * and the seat the bottle stops at is marked as hit. In multiplayer the host decides each step and
 * broadcasts JSON messages ("startgame", "startrotate", "stoprotate", "endgame") through
 * TokClient, which onUpdateMessage applies to drive the animation. The spin state lives in two
 * tick counters that Handler runnables on the main looper update every 30 ms and onDraw reads;
 * init resets them and destroy cancels every queued runnable.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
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
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBottleView extends View {
	private Context		m_context;
	/**
	 * Penalty labels. startRotate picks one at random for each spin and sends it with
	 * "startrotate", so receivers store the same text for their "endgame" callback.
	 */
	private String[]    m_penaltyTextList = {
			"อมน้ำแข็ง 10 วิ",
			"กระโดดตบ 10 ครั้ง",
			"ม\u0e49วนหน\u0e49า 3 ครั้ง"};

	private GameListener m_callback = null;

	private Bitmap	    m_bgwoodBmp;
	private Bitmap	    m_bottleBmp;
	private Bitmap	    m_logoBmp;
	private Paint	    m_darkBlendPaint;
	private Paint	    m_whitePaint;
	private Paint	    m_fillPaint;
	private Paint	    m_linePaint;
	private Paint	    m_gradPaint;
	private Paint	    m_txtPaint;
	
	/**
	 * Besides the network flow, this flag decides layout: multiplayer reserves a strip of height
	 * width*2/3 under the play area (see onSizeChanged and onDraw).
	 */
	public boolean      m_isMulti = true;
	public boolean      m_isStart = false;
	/**
	 * User id of the player whose turn it is, or -1 until the first startGame or "startgame"
	 * message. Touches and the spin button are limited to this user in multiplayer.
	 */
	private int         m_player_id = -1;
	private int         m_textAlpha = 0;
	private String      m_textOut = "";

	/**
	 * Current bottle angle in degrees, derived in mRotateTick from how far m_rotateTick2 has
	 * fallen below m_startTick2.
	 */
	private float       m_bottleRotate = 0.0f;
	/**
	 * m_startTick2 is the tick value the spin began from, and m_rotateTick2 is the remaining
	 * countdown in milliseconds. m_rotateTick2 is 0 whenever the bottle is at rest, which the
	 * touch handler and the spin button test.
	 */
	private int         m_startTick2 = 0;
	private int         m_rotateTick2 = 0;
	private long	    m_lastTime = 0;
	/**
	 * Degrees of turn per 30 ticks consumed, so 25 gives about 0.83 degree per tick.
	 */
	private float       m_rotateSpeed = 25.0f;
	/**
	 * Set to 200 while the center button is held after a press started a spin, otherwise -1.
	 * Releasing stops the spin only when it is 200.
	 */
	private int		    m_clickBtnInx = -1;
	/**
	 * Seat number the bottle landed on, or -1 during a spin. onDraw compares it with seat numbers,
	 * while mEndTick reads it as a position in mUsers.
	 */
	private int		    m_friendHitInx = -1;
	private String      m_penaltyText = "";
	
	/**
	 * Maps user id to seat number. It is filled from the "users" array of "startgame", so
	 * receivers seat players in the host's order, and onDraw renumbers it when the user count
	 * changes.
	 */
	Hashtable<Integer,Integer> user_id_table = new Hashtable<Integer,Integer>();
	
	/**
	 * Play-area size. m_h excludes the multiplayer strip, so touch coordinates match the bottle
	 * center that onDraw uses.
	 */
	private float		m_w = 0, m_h = 0, m_x = 0, m_y = 0;
	private Handler     mHandler = new Handler(Looper.getMainLooper());
	
	public interface GameListener {
		public void onEndGame(String loser_name, String penaltyText);
	}

    /**
     * Animation frame, rescheduled every 30 ms while the countdown runs. It measures real elapsed
     * time, so the spin speed does not depend on how late the Handler fires.
     */
    private Runnable    mRotateTick = new Runnable() {
		@Override
        public void run() {
	        invalidate();
	        
	        long now = System.currentTimeMillis();
	        int dt = (int)(now - m_lastTime);
	        m_lastTime = now;
	        
		    m_rotateTick2 -= dt;
		    // Below 1000, part of the elapsed time is given back, slowing the countdown near zero
		    // so the bottle eases to a stop. At 800 with dt 30 it drops to 770, then gains
		    // 30*230/2000 = 3 and ends at 773.
		    if (m_rotateTick2< 1000) {
			    m_rotateTick2 += (dt)*(1000-m_rotateTick2)/2000;
		    }
		    if (m_rotateTick2<0) m_rotateTick2 = 0;
		    // The angle depends only on ticks consumed. Shifting both counters by the same amount,
		    // as "stoprotate" does, cuts the remaining time without making the bottle jump.
		    m_bottleRotate = ((m_startTick2 - m_rotateTick2)*m_rotateSpeed/30);
		    
            if (m_rotateTick2!=0) {
    	        mHandler.postDelayed(mRotateTick, 30);
            } else {
    		    ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
    		    if (users.size()!=0) {
    		    	// Maps the final angle to a seat: 90 degrees are removed, the rest is scaled
    		    	// to n seats per turn, 0.5 is added to round and n is added to keep the sum
    		    	// positive before the modulo. With 4 users and 450 degrees: 360*4/360 = 4,
    		    	// plus 4.5 gives 8.5, truncated to 8, and 8 % 4 = 0. startGame then passes the
    		    	// turn on the host, or gives it to the local user in solo play.
    		    	m_friendHitInx = (int)(((m_bottleRotate-90)*users.size()/360)+0.5f+users.size())%users.size();
    		    	startGame();
    		    	// The host names the loser to everyone once the hit has been shown for a while.
    		    	if (TokClient.getInstance().mIsHost) {
    		    		mHandler.postDelayed(mEndTick, 2000);
    		    	}
    		    }
            }
        }
    };
    private Runnable    mAlphaTick = new Runnable() {
         @Override
        public void run() {
         invalidate();
         // Fades m_textAlpha by 5 per 30 ms frame and stops rescheduling once it would go below
         // zero.
         m_textAlpha -=5;
         if (m_textAlpha<0) {
        	 m_textAlpha = 0;
         } else {
	         mHandler.postDelayed(mAlphaTick, 30);
         }
        }
    };
    
    private Runnable    mEndTick = new Runnable() {
         @Override
        public void run() {
        	// Runs on the host 2 s after the spin stopped, using m_friendHitInx as a position in
        	// mUsers.
        	String loser_name = TokClient.getInstance().mUsers.get(m_friendHitInx).username;

    		JSONObject data = new JSONObject();
    		try {
    			data.put("loser_name", loser_name);
    		} catch (JSONException e1) {
    			e1.printStackTrace();
    		}
    		
    		// Receivers pass this name, with their own stored penalty text, to
    		// GameListener.onEndGame in onUpdateMessage.
    		TokClient.getInstance().sendJSONObj("endgame", -1, data);
        }
    };

    
	/**
	 * Loads the bottle, background and default avatar bitmaps and sets up the paints once, so
	 * onDraw only reuses them.
	 */
	public GameBottleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_context = context;
		m_bgwoodBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.bgwood);
		m_bottleBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.g_bottle);
		m_logoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_user);
		m_darkBlendPaint = new Paint();
		m_darkBlendPaint.setColor(0xFF000000);
		m_darkBlendPaint.setAlpha(128);
		m_whitePaint = new Paint();
		m_fillPaint = new Paint();
		m_fillPaint.setColor(0xFF000000);
		m_linePaint = new Paint();
		m_linePaint.setColor(0xFF000000);
		m_linePaint.setStyle(Paint.Style.STROKE);
		m_gradPaint = new Paint();
		m_txtPaint = new Paint();
        m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf"));
        m_txtPaint.setColor(0xFFd3c67e);
        // Text size is given in dp and multiplied by density. drawTextAlign overwrites both color
        // and size on each call.
        m_txtPaint.setTextSize(32*getResources().getDisplayMetrics().density);
	}
    
	public void setGameListener(GameListener callback) {
		m_callback = callback;
	}
	
	/**
	 * Clears the spin and hit state but keeps m_player_id, so the next startGame passes the turn
	 * on from the previous player. Multiplayer shows the waiting screen until a "startgame"
	 * message sets m_isStart, while solo play starts at once.
	 */
	public void init() {
        m_bottleRotate = 0;
        m_rotateTick2 = 0;
        m_friendHitInx = -1;
        m_penaltyText = "";
        
        if (m_isMulti) {
        	m_isStart = false;
            
        } else {
        	m_isStart = true;
        }

	}
	
	/**
	 * Removes every runnable this view posts, so none redraws the view or sends "endgame" after it
	 * is gone.
	 */
	public void destroy() {
		mHandler.removeCallbacks(mRotateTick);
		mHandler.removeCallbacks(mAlphaTick);
		mHandler.removeCallbacks(mEndTick);
	}
	
	/**
	 * Chooses who spins next. On the host it moves m_player_id to the user after the current one
	 * in mUsers, wrapping around: with ids 5, 9, 12 and 12 current, it picks 5. If the id is -1 or
	 * no longer listed, it takes the first user, then broadcasts the seat order and the new
	 * player. Other clients change nothing here, and solo play always gives the turn to the local
	 * user.
	 */
	public void startGame() {
        if (m_isMulti) {
		   if (TokClient.getInstance().mIsHost) {
	        	ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
			   
	    		JSONObject data = new JSONObject();
	    		try {
	    			if (m_player_id!=-1) {
	    				int i;
				        for (i=0; i<users.size(); i++) {
				        	if (users.get(i).user_id==m_player_id) {
				        		int i2 = (i+1)%users.size();
				        		m_player_id = users.get(i2).user_id;
				        		break;
				        	}
				        }
				        // The loop ran to the end without a match, so the current player is no
				        // longer in the list.
				        if (i==users.size()) {
				        	m_player_id = users.get(0).user_id;
				        }
	        		} else {
			        	m_player_id = TokClient.getInstance().mUsers.get(0).user_id;
	        		}
	    			
	    			// save users_id
			        JSONArray users2 = new JSONArray();
			        for (int i=0; i<users.size(); i++) {
			        	users2.put(users.get(i).user_id);
			        }
			        // Sending the id order lets each receiver build user_id_table with the same
			        // seat numbers.
			        data.put("users", users2);

			        data.put("player_id", m_player_id);
	    		} catch (JSONException e1) {
	    			e1.printStackTrace();
	    		}
	    		
	    		TokClient.getInstance().sendJSONObj("startgame", -1, data);
           }
        } else {
        	m_player_id = RMApi.GetApi().m_user.id;
        }
	}
	
	/**
	 * Applies one message type. "reqstartrotate" and "reqstoprotate" come from non-host players'
	 * touches and call startRotate or stopRotate, which broadcast in multiplayer. The other types
	 * set local state or notify the listener.
	 */
	public void onUpdateMessage(String type, JSONObject data) {
        ArrayList<TokClient.TUser> users = null;
        boolean canStart = true;

		if (type.equals("ready2start")) {
			users = TokClient.getInstance().mUsers;
			// The round starts only when every user reports isready equal to 2; any other value
			// blocks it. startGame itself acts only on the host in multiplayer.
			for(int i=0,len=users.size(); i<len; i++) {
				TokClient.TUser user = users.get(i);
				if (user.isready!=2) {
					canStart = false;
					break;
				}
			}

        	if (canStart) {
    			startGame();
        	}
			
		} else
		if (type.equals("startgame")) {
        	m_isStart = true;
        	
	        try {
	        	m_player_id = data.getInt("player_id");
	        	if (data.has("users")) {
			        // Seat numbers are replaced only when the message has a "users" array;
			        // otherwise the earlier table is kept.
			        user_id_table.clear();
	        		JSONArray users2 = data.getJSONArray("users");
		        	for(int i=0,len=users2.length(); i<len; i++) {
		        		user_id_table.put(users2.getInt(i), i);
		        	}
	        	}
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
	        
        	invalidate();
			
		} else
		if (type.equals("reqstartrotate")) {
        	startRotate();
		} else
		if (type.equals("startrotate")) {
	        try {
	        	m_penaltyText = data.getString("penaltyText");
				// Both counters start equal, so the angle begins at 0 degrees.
				m_startTick2 = m_rotateTick2 = data.getInt("rotateTick2");
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
	        m_friendHitInx = -1;
			// Cancels a pending frame and any scheduled "endgame" from the previous spin before
			// restarting, so only one frame loop runs.
			mHandler.removeCallbacks(mRotateTick);
			mHandler.removeCallbacks(mAlphaTick);
			mHandler.removeCallbacks(mEndTick);
	        
	        m_lastTime = System.currentTimeMillis();
			mHandler.post(mRotateTick);
		} else
		if (type.equals("reqstoprotate")) {
        	stopRotate();
		} else
		if (type.equals("stoprotate")) {
	        try {
	        	int drotateTick2 = data.getInt("drotateTick2");
				// Removes the same amount from both counters, keeping the angle and cutting the
				// remaining time. If the host sends 3,588,650 when the countdown is 3,590,000, the
				// start goes from 3,600,000 to 11,350 and 1,350 remains. The angle is
				// (11,350-1,350)*25/30, about 8,333 degrees, both before and after.
				m_rotateTick2 -= drotateTick2;
				m_startTick2 -= drotateTick2;
		        // Keeping both at least 1 leaves the countdown nonzero, so the restarted frame
		        // loop still reaches the branch that picks the hit seat.
		        if (m_startTick2<1) m_startTick2 = 1;
		        if (m_rotateTick2<1) m_rotateTick2 = 1;
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
	        m_friendHitInx = -1;
			mHandler.removeCallbacks(mRotateTick);
			mHandler.removeCallbacks(mAlphaTick);
			mHandler.post(mRotateTick);
		} else
		if (type.equals("endgame")) {
			try {
				// The penalty text comes from the earlier "startrotate", not from this message.
				String loser_name = data.getString("loser_name");
	            if (m_callback!=null) m_callback.onEndGame(loser_name, m_penaltyText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
	}
	
	private void startRotate() {
        Random r = new Random();
        int penaltyInx = r.nextInt(m_penaltyTextList.length);
        m_penaltyText = m_penaltyTextList[penaltyInx];
		// One hour in milliseconds, long enough that the spin continues until the button is
		// released.
		m_startTick2 = m_rotateTick2 = 1000*60*60;
        
        // In multiplayer the frame loop is not started here; it starts when the "startrotate"
        // branch of onUpdateMessage handles the broadcast.
        if (m_isMulti) {
            JSONObject data = new JSONObject();
            try {
            	data.put("penaltyText", m_penaltyText);
        		// "rotateTick" is the countdown in 30 ms frames (120,000) and is not read by
        		// onUpdateMessage; receivers use "rotateTick2".
        		data.put("rotateTick", m_rotateTick2/30);
        		data.put("rotateTick2", m_rotateTick2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			TokClient.getInstance().sendJSONObj("startrotate", -1, data);
        } else {
	        m_friendHitInx = -1;
			mHandler.removeCallbacks(mRotateTick);
			mHandler.removeCallbacks(mAlphaTick);
	        m_lastTime = System.currentTimeMillis();
			mHandler.post(mRotateTick);
        }
	}

	/**
	 * Leaves 1350 ms of countdown, so the bottle turns briefly and then eases to a stop through
	 * the slowdown in mRotateTick. The shift comes from this device's counter. If less than 1350
	 * remains, the shift is negative and the countdown grows back to 1350.
	 */
	private void stopRotate() {
        if (m_isMulti) {
            JSONObject data = new JSONObject();
            try {
        		data.put("drotateTick", (m_rotateTick2-1350)/30);
        		data.put("drotateTick2", (m_rotateTick2-1350));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			TokClient.getInstance().sendJSONObj("stoprotate", -1, data);
        } else {
        	// Applies the same shift locally, keeping the angle and changing only the remaining
        	// time.
        	m_startTick2 -= m_rotateTick2-1350;
    		m_rotateTick2 = 1350;
	        m_friendHitInx = -1;
			mHandler.removeCallbacks(mRotateTick);
			mHandler.removeCallbacks(mAlphaTick);
			mHandler.post(mRotateTick);
        }
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (!m_isStart) return false;
		// In multiplayer only the user whose turn it is can spin; everyone else's touches are not
		// consumed.
		if (m_isMulti && m_player_id!=RMApi.GetApi().m_user.id) return false;
		
        float x = event.getX();
        float y = event.getY();
		float density = getResources().getDisplayMetrics().density;

		int action = event.getAction();
        switch (action) {
		//-- mouse down
        case MotionEvent.ACTION_DOWN:
        	m_clickBtnInx = -1;
        	{
        		// The hit area is a 120 dp square around the play-area center, enclosing the 60 dp
        		// circle from drawButtonCircle. A press counts only while the bottle is at rest.
        		float ft = 60*density;
        		RectF rc = new RectF(m_w*0.5f-ft, m_h*0.5f-ft, m_w*0.5f+ft, m_h*0.5f+ft);
				if (m_rotateTick2==0 && rc.contains(x, y)) {
					m_clickBtnInx = 200;
		        	
		        	// The host and the solo player spin directly; other players ask the host with
		        	// "reqstartrotate".
		        	if (m_isMulti==false || TokClient.getInstance().mIsHost) {
		        		startRotate();
		        	} else {
		        		TokClient.getInstance().sendJSONObj("reqstartrotate", 1, null);
		        	}
		        }
	        }
        	invalidate();
        	return true;
        //-- mouse up
		case MotionEvent.ACTION_UP:
			// A release stops only a spin that its press started; a release after a press outside
			// the button does nothing.
			if (m_clickBtnInx==200) {
				if (m_isMulti==false || TokClient.getInstance().mIsHost) {
					stopRotate();
				} else {
					TokClient.getInstance().sendJSONObj("reqstoprotate", 1, null);
				}
			}
            m_clickBtnInx = -1;
        	invalidate();
			break;
		default:
			return false;
        }
        
        return true;
	}

	/**
	 * align is a bit set: 1 left, 2 right, otherwise centered on x; 4 puts the text's top near y,
	 * 8 keeps y as baseline, otherwise the text is roughly centered vertically. Every call here
	 * passes 0, centering both ways. fontSize is in dp, and the paint keeps the new color and size
	 * afterwards.
	 */
	private void drawTextAlign(Canvas g, String s, int color, int fontSize, float x, float y, int align) {
		Rect rc = new Rect();
		m_txtPaint.setColor(color);
		m_txtPaint.setTextSize(fontSize*getResources().getDisplayMetrics().density);
		m_txtPaint.getTextBounds(s, 0, s.length(), rc);

		if ((align & 1)==1) {
			// left
		} else
		if ((align & 2)==2) {
			// right
			x -= rc.width();
		} else {
			// center
			x -= rc.width()*0.5f;
		}

		if ((align & 4)==4) {
			// below
			y += rc.height();
		} else
		if ((align & 8)==8) {
			// baseline
		} else {
			// middle
			y += rc.height()*0.5f;
		}
		
		g.drawText(s, x, y, m_txtPaint);
	}
	
	/**
	 * The focused state uses a darker circle and a grey label to show the button is held.
	 */
	private void drawButtonCircle(Canvas g, String text, float x, float y, float size, boolean isFocus) {
		m_fillPaint.setColor(isFocus?0xAA000000:0x88000000);
		g.drawCircle(x, y, size, m_fillPaint);

		drawTextAlign(g,
				text,
				isFocus?0xFFaaaaaa:0xFFFFFFFF,
				36,
				x, y,
				0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// In multiplayer the bottom width*2/3, two rows of width/3 cells, is kept for the turn
		// strip, so the play area and its center exclude it.
		if (m_isMulti) {
			h -= w*2/3;
		}

	    Log.d("RockMountain", "onSizeChanged " + w + ", " + h);
		m_w = w;
		m_h = h;
		m_x = m_y = 0;
        
        // A gold gradient, dark-light-dark across the full width, used for the hit marker and the
        // turn highlight.
        m_gradPaint.setShader(new LinearGradient(0, 0, m_w, 0, new int[] {0xFFcda33b, 0xFFfced8b, 0xFFcda33b}, new float[]{0, 0.5f, 1}, Shader.TileMode.MIRROR));
	}

	@Override
	public void onDraw(Canvas g) {
		int Wt = g.getWidth();
		int Ht = g.getHeight();
		float density = getResources().getDisplayMetrics().density;


		int H = Ht;
		// The same reduction as onSizeChanged, so drawing and touch share one center.
		if (m_isMulti) H -= Wt*2/3;

        //-- background --
        g.drawBitmap(m_bgwoodBmp, new Rect(0, 0, m_bgwoodBmp.getWidth(), m_bgwoodBmp.getHeight()),
        		new RectF(0, 0, Wt, H), m_whitePaint);
        
        //-- loading --
        if (!m_isStart) {
            // Before the round starts, only the dimmed background and the waiting label are drawn;
            // the bottle and players are skipped.
            g.drawRect(0, 0, Wt, H, m_darkBlendPaint);

	        drawTextAlign(g,
	   			"กำลังรอผู้เล่น",
	   			0xFFd3c67e,
	   			48,
	   			Wt*0.5f, H*0.5f,
	   			0);
	        
	        return;
        }

    	float w = m_bottleBmp.getWidth();
    	float h = m_bottleBmp.getHeight();
    	// Scales the bottle so its height is 0.4 of the view width in multiplayer or 0.8 in solo
    	// play.
    	float scale = (m_isMulti? 0.4f : 0.8f)*Wt/h;
    	Matrix m = new Matrix();
    	float cx = Wt*0.5f;
    	float cy = H*0.5f;
    	// Pre-operations apply first to bitmap points, so the bottle is scaled, shifted to center
    	// on the origin, rotated about its own center, then moved to (cx, cy).
    	m.postTranslate(cx, cy);
    	m.preRotate(m_bottleRotate);
    	float x = -w*scale*0.5f;
    	float y = -h*scale*0.5f;
    	m.preTranslate(x, y);
    	m.preScale(scale, scale);
    	g.drawBitmap(m_bottleBmp, m, m_whitePaint);

        //---------------------
        float playerSize = 30*density;
        float dist = Wt*0.32f;
	    ArrayList<TokClient.TUser> users = TokClient.getInstance().mUsers;
        // Renumbers seats only when the count of connected users differs from the table size, as
        // after a user leaves.
        if (users.size()!=user_id_table.size()) {
        	// update users to user_id_table
        	// mark negative
        	for (int i=0; i<users.size(); i++) {
        		TokClient.TUser user = users.get(i);
        		int inx = user_id_table.get(user.user_id);
        		// Indices are stored as -inx-1 so that the pass below can tell entries of
        		// present users (now < 0) from entries of users who left (still >= 0, seat 0
        		// too).
        		user_id_table.put(user.user_id, -inx-1);
        	}
        	// Each pass removes one departed user and closes the gap by shifting every later seat
        	// down by one, then restarts because the key set was changed. E.g. seats 0,1,2 with
        	// seat 1 gone: -3 becomes -2, leaving -1,-2.
        	for (boolean foundOne=true; foundOne;) {
        		foundOne = false;
                for (Integer user_id : user_id_table.keySet()) {
                	int inx = user_id_table.get(user_id);
                	if (inx<0) continue;
                	
                	foundOne = true;
                	
                	// loop changing inx in the opposite side
                	for (int i=0; i<users.size(); i++) {
                		TokClient.TUser user = users.get(i);
                		int ix = user_id_table.get(user.user_id);
                		if (ix<-inx-1) {
                			user_id_table.put(user.user_id, ix+1);
                		}
                	}
                	
                	// remove this found inx
                	user_id_table.remove(user_id);
                	
                	break;
                }
        	}
        	// -1, -2, -3
        	
        	// reverse inx
        	for (int i=0; i<users.size(); i++) {
        		TokClient.TUser user = users.get(i);
        		int inx = user_id_table.get(user.user_id);
        		user_id_table.put(user.user_id, -inx-1);
        	}
        	// 0, 1, 2
        }
        
        // Seats sit evenly on a circle of radius 0.32 of the width around the bottle. Seat 0 is to
        // the right of center, and since screen y grows downward, later seats go clockwise; with 4
        // users, seat 1 is below the center.
        for (int i=0; i<users.size(); i++) {
    		TokClient.TUser user = users.get(i);
    		int inx = user_id_table.get(user.user_id);
    		double degree = (float)(inx*2*Math.PI/users.size());
    		float px = (float)(cx+dist*Math.cos(degree));
    		float py = (float)(cy+dist*Math.sin(degree));
		
        	if (user.m_img==null) {
			    g.drawBitmap(m_logoBmp, new Rect(0, 0, m_logoBmp.getWidth(), m_logoBmp.getHeight()),
						new RectF(px-playerSize, py-playerSize, px+playerSize, py+playerSize), m_whitePaint);
        	} else {
                g.drawBitmap(user.m_img, new Rect(0, 0, user.m_img.getWidth(), user.m_img.getHeight()),
    						new RectF(px-playerSize, py-playerSize, px+playerSize, py+playerSize), m_whitePaint);
        	}
            drawTextAlign(g, user.username, 0xFFd3c67e, 18, px, py+playerSize+16+1, 0);

            // Marks the hit player with a gradient band and label across the top of the avatar.
            if (m_friendHitInx==inx) {
    			g.drawRect(px-playerSize, py-playerSize-17*density, px+playerSize, py-playerSize+17*density, m_gradPaint);
    			drawTextAlign(g, "โดน", 0xFF000000, 24, px, py-playerSize, 0);
            }
        }
        
        //-- draw spin button --
        if (RMApi.GetApi().m_user.id==m_player_id) {
        	// The spin button is drawn only for the local user whose turn it is, and only while
        	// the bottle is at rest.
        	if (m_rotateTick2==0) {
	        	drawButtonCircle(g, "แตะ", cx, cy, 60*density, m_clickBtnInx==200);
	        }
        }
	    
        if (m_isMulti) {
	        ArrayList<TokClient.TUser> m_users = TokClient.getInstance().mUsers;
	        int myinx;
	        for (myinx=0; myinx<m_users.size(); myinx++) {
	        	TokClient.TUser user = m_users.get(myinx);
	        	if (user.user_id==m_player_id) break;
	        }
	        // The current player is not in the list, so startGame is called to pick another; on
	        // the host this broadcasts a new "startgame".
	        if (myinx==m_users.size()) {
	        	startGame();
	        } else {
	    		float bw = g.getWidth()/3.f;
	    		int xx = myinx%3;
	    		int yy = myinx/3;
	    		// The rect is built as left, top, width, height and converted to edges on the next
	    		// lines, selecting column myinx%3 and row myinx/3 of the two-row strip. With width
	    		// 900 and myinx 4, the band spans x 300 to 600, starting 300 px above the bottom.
	    		RectF rc = new RectF(xx*bw, g.getHeight()-(2-yy)*bw, bw, 25*density);
	    		rc.right += rc.left;
	    		rc.bottom += rc.top;
				g.drawRect(rc, m_gradPaint);
	            drawTextAlign(g,
						"ตาคุณแล้ว",
						0xFF000000,
						24,
						(rc.left+rc.right)*0.5f, (rc.top+rc.bottom)*0.5f,
						0);
	        }
        }
	}

}
