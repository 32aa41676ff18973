/*
 * Runs a multiplayer card-drawing game on one Android view, kept in step with other devices
 * through JSON messages sent over TokClient. Each player in turn taps a face-down card in a
 * 52-card grid. After all players hold a card, each may swap it a limited number of times or
 * choose to stay. When everyone has stayed, the game ends and the players holding the lowest card
 * code are reported. Incoming commands go through onUpdateMessage, which edits the shared card and
 * player lists that onTouchEvent and onDraw read. updatePlayerCard keeps m_playerCardList in the
 * same order as TokClient.mUsers, so list indexes double as seat positions in a 3-column grid
 * under the game area. Call init before play: it fills and shuffles the deck, and nothing responds
 * to touch until a startgame message arrives.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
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

public class GameSwindleView extends View {
	/**
	 * Callbacks to the hosting screen: one when the game result is ready, and one when a card swap
	 * needs the host screen to approve a point charge.
	 */
	public interface GameListener {
		/**
		 * winners holds the usernames with the lowest card code, separated by single spaces;
		 * penaltyText is the text chosen by the host in the endgame message.
		 */
		void onEndGame(String winners, String penaltyText);
		/**
		 * hintUsed is how many swaps were already made (1 or 2 when called from onTouchEvent), and
		 * pointType is always 0 from this view. The listener is expected to call usePoint to carry
		 * out the swap.
		 */
		void onReqUsePoint(int hintUsed, int pointType);
	}
	
    /**
     * The host picks one entry at random when everyone has stayed and broadcasts it in the endgame
     * message. Every device then shows that same text, whatever order its own list is in.
     */
    private String[] m_penaltyTextList = {
    		"อมน้ำแข็ง 10 วิ",
    		"กระโดดตบ 10 ครั้ง",
    		"ม้วนหน้า 3 ครั้ง"
    	};
    
    private int[] m_colorList = {
    		0xFFFFFFFF,
    		0xFF888888,
    		0xFFFF0000,
    		0xFFEDD448
    	};
	
	private Context m_context;
	private GameListener m_callback = null;
	
	public boolean m_isMulti = true;
	/**
	 * Holds the button under the finger between ACTION_DOWN and ACTION_UP: -1 for none, 200 for
	 * change card, 201 for stay. onDraw reads it to draw the pressed state.
	 */
	private int m_clickBtnInx = -1;
	/**
	 * Stays false after init until a startgame message arrives, and onTouchEvent ignores all input
	 * while it is false.
	 */
	private boolean m_isStart = true;
	/**
	 * Counts swaps made through usePoint. It selects the swap button's look and whether a swap is
	 * free (0), must be approved through the listener (1 to 2), or is no longer allowed (above 2).
	 */
	private int m_hintUsed = 0;
	/**
	 * User id of the player whose turn it is to pick from the grid, as set by the latest startgame
	 * message. A value of -1 means nobody has a turn.
	 */
	private int m_player_id = -1;
	/**
	 * Empty until the endgame message arrives. Once it is non-empty, onDraw switches to the result
	 * labels and shows every card face up.
	 */
	private String m_penaltyText = "";
	
	/**
	 * The 52 grid slots, in grid order. The slot index stays fixed and only the code stored at
	 * each slot was shuffled, so a slot's place on screen never moves.
	 */
	private ArrayList<Card> m_cardList = new ArrayList<Card>();
	/**
	 * One entry per connected user, in TokClient.mUsers order, rebuilt by updatePlayerCard. The
	 * index i sets the seat cell: column i%3, row i/3.
	 */
	private ArrayList<PlayerCard> m_playerCardList = new ArrayList<PlayerCard>();
	/**
	 * The game area in view pixels. onSizeChanged sets it below a 100dp top margin, and it
	 * excludes the reserved player grid in multi mode.
	 */
	private float m_w = 0;
	private float m_h = 0;
	private float m_x = 0;
	private float m_y = 0;
	
	/**
	 * Per-player state. Positions are card centres, and the cur values move toward the target
	 * values a little on each onDraw to animate the card.
	 */
	class PlayerCard {
		public PointF targetPos = new PointF();
		public PointF targetSize = new PointF();
		public PointF curPos = new PointF();
		public PointF curSize = new PointF();
		/**
		 * The code of the card held, which indexes m_cardOpenBmps and decides the result; -1 until
		 * a card is assigned.
		 */
		public int code = -1;
		public int user_id = -1;
		public String username = "";
		/**
		 * Set once the player holds a card. While any player lacks one, the game is in the
		 * grid-picking phase.
		 */
		public boolean isHasCard = false;
		/**
		 * Set by a finishcard message when the player chooses to stay. It hides that player's
		 * buttons and marks the seat.
		 */
		public boolean isConfirm = false;
	};
	
	/**
	 * One grid slot. code is the card value hidden at this slot, and isUsed hides the slot from
	 * drawing and hit-testing once it has been dealt.
	 */
	class Card {
		public int code;
		public boolean isUsed = false;
		
		Card(int itmCode) {
			code = itmCode;
		}
	}
	
	private Paint m_whitePaint;
	private Paint m_gradPaint;
	private Paint m_grayPaint;
	private Paint m_fillPaint;
	private Paint m_linePaint;
	private Paint m_txtPaint;
	private Bitmap m_bgwoodBmp;
	private Bitmap m_cardsBmp;
	private Bitmap m_cardBmp;
	/**
	 * Indexed by card code: each drawable g_card_NN with suffix a, b, c or d goes to index
	 * (NN-1)*4 plus 0, 1, 2 or 3. For example, g_card_05c lands at 4*4+2 = 18. All 52 slots are
	 * filled, so any code from 0 to 51 has an image.
	 */
	private Bitmap[] m_cardOpenBmps = new Bitmap[52];
	private Bitmap[] m_hintBmps = new Bitmap[5];
	
	public GameSwindleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		
		float dp = getResources().getDisplayMetrics().density;
		
		m_hintBmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint1);
		m_hintBmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint2);
		m_hintBmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint3);
		m_hintBmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint4);
		m_hintBmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.g_hint5);
		
		m_bgwoodBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bgwood);
		m_cardsBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_cards);
		m_cardBmp = BitmapFactory.decodeResource(getResources(), R.drawable.g_card);
		
		m_cardOpenBmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_01a);
		m_cardOpenBmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_02a);
		m_cardOpenBmps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_03a);
		m_cardOpenBmps[12] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_04a);
		m_cardOpenBmps[16] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_05a);
		m_cardOpenBmps[20] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_06a);
		m_cardOpenBmps[24] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_07a);
		m_cardOpenBmps[28] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_08a);
		m_cardOpenBmps[32] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_09a);
		m_cardOpenBmps[36] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_10a);
		m_cardOpenBmps[40] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_11a);
		m_cardOpenBmps[44] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_12a);
		m_cardOpenBmps[48] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_13a);
		
		m_cardOpenBmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_01b);
		m_cardOpenBmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_02b);
		m_cardOpenBmps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_03b);
		m_cardOpenBmps[13] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_04b);
		m_cardOpenBmps[17] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_05b);
		m_cardOpenBmps[21] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_06b);
		m_cardOpenBmps[25] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_07b);
		m_cardOpenBmps[29] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_08b);
		m_cardOpenBmps[33] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_09b);
		m_cardOpenBmps[37] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_10b);
		m_cardOpenBmps[41] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_11b);
		m_cardOpenBmps[45] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_12b);
		m_cardOpenBmps[49] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_13b);
		
		m_cardOpenBmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_01c);
		m_cardOpenBmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_02c);
		m_cardOpenBmps[10] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_03c);
		m_cardOpenBmps[14] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_04c);
		m_cardOpenBmps[18] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_05c);
		m_cardOpenBmps[22] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_06c);
		m_cardOpenBmps[26] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_07c);
		m_cardOpenBmps[30] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_08c);
		m_cardOpenBmps[34] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_09c);
		m_cardOpenBmps[38] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_10c);
		m_cardOpenBmps[42] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_11c);
		m_cardOpenBmps[46] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_12c);
		m_cardOpenBmps[50] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_13c);
		
		m_cardOpenBmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_01d);
		m_cardOpenBmps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_02d);
		m_cardOpenBmps[11] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_03d);
		m_cardOpenBmps[15] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_04d);
		m_cardOpenBmps[19] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_05d);
		m_cardOpenBmps[23] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_06d);
		m_cardOpenBmps[27] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_07d);
		m_cardOpenBmps[31] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_08d);
		m_cardOpenBmps[35] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_09d);
		m_cardOpenBmps[39] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_10d);
		m_cardOpenBmps[43] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_11d);
		m_cardOpenBmps[47] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_12d);
		m_cardOpenBmps[51] = BitmapFactory.decodeResource(getResources(), R.drawable.g_card_13d);
		
		m_whitePaint = new Paint();
		m_whitePaint.setColor(0xFFFFFFFF);
		m_gradPaint = new Paint();
		m_grayPaint = new Paint();
		// The later set call replaces the zero-saturation matrix. The filter therefore only scales
		// red, green and blue by 0.6 and keeps alpha, which darkens the button image when it is
		// drawn as pressed.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		matrix.set(new float[] {
				0.6f, 0, 0, 0, 0,
				0, 0.6f, 0, 0, 0,
				0, 0, 0.6f, 0, 0,
				0, 0, 0, 1, 0 });
		m_grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		
		m_fillPaint = new Paint();
		m_fillPaint.setColor(0xFF000000);
		m_linePaint = new Paint();
		m_linePaint.setColor(0xFF000000);
		m_linePaint.setStyle(Paint.Style.STROKE);
		
		m_txtPaint = new Paint();
		// m_txtPaint is shared by all text drawing, and drawTextAlign and the button helpers reset
		// its colour and size on each call.
		Typeface typeface = Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf");
		m_txtPaint.setTypeface(typeface);
		m_txtPaint.setColor(0xFFD3C67E);
		m_txtPaint.setTextSize(32 * dp);
	}
	
	public void setGameListener(GameListener callback) {
		m_callback = callback;
	}
	
	/**
	 * Must run before the game starts. It resets per-game state and takes the local user as the
	 * first player id until startgame replaces it.
	 */
	public void init() {
		// init vars
		m_clickBtnInx = -1;
		m_isStart = true;
		m_player_id = RMApi.GetApi().m_user.id;
		m_penaltyText = "";
		m_hintUsed = 0;
		
		// create card info
		for (int i=0; i<52; i++) {
			// Each Card starts with code equal to its slot index. The shuffle below then swaps
			// only the codes between slots.
			m_cardList.add(new Card(i));
		}
		
		// randomize cards
		Random r = new Random();
		// Makes 200 swaps between two random slots, which may be the same slot. Each device
		// shuffles on its own, so a dealt code is always sent inside the selectcard message rather
		// than read from the receiver's list.
		for (int i=0; i<200; i++) {
			int inx0 = r.nextInt(52);
			int inx1 = r.nextInt(52);
			int tmp = m_cardList.get(inx0).code;
			m_cardList.get(inx0).code = m_cardList.get(inx1).code;
			m_cardList.get(inx1).code = tmp;
		}
		
		m_isStart = false;
	}
	
	/**
	 * Called at the start of most handlers and draws so that list indexes match the current user
	 * list before any seat math is done.
	 */
	public void updatePlayerCard() {
		// on update user list
		ArrayList<TUser> tUsers = TokClient.getInstance().mUsers;
		int tUserCount = tUsers.size();
		// Returns early only if the same user ids appear in the same order. Otherwise any join,
		// leave or reorder makes the list get rebuilt.
		boolean sameUserIds = (tUserCount == m_playerCardList.size());
		if (sameUserIds) {
			for (int i=0; i<tUserCount; i++) {
				if (tUsers.get(i).user_id != m_playerCardList.get(i).user_id) {
					sameUserIds = false;
					break;
				}
			}
		}
		if (sameUserIds)
			return;
		
		// update player list
		ArrayList<PlayerCard> tmpPlayerCardList = new ArrayList<PlayerCard>(m_playerCardList);
		m_playerCardList.clear();
		for (int i=0; i<tUserCount; i++) {
			TUser user = tUsers.get(i);
			PlayerCard playerCard = null;
			for (int j=0; j<tmpPlayerCardList.size(); j++) {
				if (tmpPlayerCardList.get(j).user_id == user.user_id) {
					playerCard = tmpPlayerCardList.get(j);
					// Reused cards are given the selectcard slot for their new index; new players
					// keep a zero target until they receive a card.
					float cardW = m_w/3;
					float dp = getResources().getDisplayMetrics().density;
					playerCard.targetPos.x = cardW*(i%3) + 30*dp;
					// The seat cell for index i is cardW wide and tall, starting at m_y+m_h, the
					// top of the reserved area. The card centre sits 30dp from the cell's left
					// edge and 55dp above its bottom edge. For example, with m_w=1080 and density
					// 3, index 4 is centred at x = 360+90 = 450 and y = m_y+m_h+720-165.
					playerCard.targetPos.y = m_y + m_h + cardW*(i/3 + 1) - 55*dp;
					break;
				}
			}
			if (playerCard == null) {
				playerCard = new PlayerCard();
				playerCard.user_id = user.user_id;
				playerCard.username = user.username;
			}
			
			m_playerCardList.add(playerCard);
		}
	}
	
	/**
	 * Cancels a pending end-of-game callback so it cannot fire after the hosting screen is gone.
	 */
	public void destroy() {
		mHandler.removeCallbacks(mEndTick);
	}
	
	/**
	 * Does something only on the host. Non-host devices, including the call from onDraw, return
	 * without sending anything.
	 */
	public void startGame() {
		if (TokClient.getInstance().mIsHost) {
			m_player_id = -1;
			updatePlayerCard();
			// find player turn
			for (int i=0; i<m_playerCardList.size(); i++) {
				if (!m_playerCardList.get(i).isHasCard) {
					m_player_id = m_playerCardList.get(i).user_id;
					break;
				}
			}
			// packet-send
			JSONObject jmsg = new JSONObject();
			try {
				jmsg.put("player_id", m_player_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent with -1 and also handled locally through onUpdateMessage, where every device
			// records the turn. If every player already has a card, player_id is -1 and no turn is
			// marked.
			TokClient.getInstance().sendJSONObj("startgame", -1, jmsg);
		}
	}
	
	/**
	 * Performs a swap. The request carries selectedCard_inx -1, so the device handling
	 * reqselectcard deals the first unused slot. The resulting selectcard message has isUnfold
	 * false, so the new card flies from the deck image.
	 */
	public void usePoint(final int pointType) {
		// Counted before the request is sent, so onDraw at once shows the next swap state even if
		// the reply is delayed.
		m_hintUsed++;
		if (pointType == 0) {
			// packet-send
			JSONObject jmsg = new JSONObject();
			try {
				jmsg.put("select_id", RMApi.GetApi().m_user.id);
				jmsg.put("selectedCard_inx", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TokClient.getInstance().sendJSONObj("reqselectcard", 1, jmsg);
		}
	}
	
	// note : room communication
	
	public void onUpdateMessage(String cmd, JSONObject jmsg) {
    	try {
    		// Starts the game only once every user reports isready 2. One user not ready keeps
    		// waiting for later ready2start messages.
    		if (cmd.equals("ready2start")) {
    			ArrayList<TUser> users = TokClient.getInstance().mUsers;
            	int userCount = users.size();
            	boolean isReady = true;
            	for (int i=0; i<userCount; i++) {
            		if (users.get(i).isready != 2) {
            			isReady = false;
            			break;
            		}
            	}
            	if (isReady) {
            		// NOTE: only host works here
            		startGame();
            	}
    		} else if (cmd.equals("startgame")) {
    			// packet-receive
    			m_isStart = true;
				// Every device, the host included, sets the turn from this message. The same
				// command also hands over each later turn after a card is dealt.
				m_player_id = jmsg.getInt("player_id");
				invalidate();
    		} else if (cmd.equals("reqselectcard")) {
    			// packet-receive
    			int select_id = jmsg.getInt("select_id");
    			int selected_inx = jmsg.getInt("selectedCard_inx");
    			// A non-negative index means a tap on a grid slot, and the card then animates out
    			// of that slot. A negative index means a swap, which deals the next unused slot
    			// instead.
    			boolean isUnfold = selected_inx >= 0;
    			
    			if (selected_inx < 0)
    				for (selected_inx=0; selected_inx<m_cardList.size(); selected_inx++)
    					if (!m_cardList.get(selected_inx).isUsed)
    						break;
    			
    			// Reached when every slot is used. No selectcard is sent, so the requesting player
    			// keeps the current card.
    			if (selected_inx >= m_cardList.size())
    				return;
    			
    			// packet-send
    			JSONObject rjmsg = new JSONObject();
    			try {
    				rjmsg.put("isUnfold", isUnfold);
					rjmsg.put("select_id", select_id);
					rjmsg.put("selectedCard_inx", selected_inx);
					// The code comes from this device's shuffled deck. Every receiver trusts this
					// value rather than its own list.
					rjmsg.put("code", m_cardList.get(selected_inx).code);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			TokClient.getInstance().sendJSONObj("selectcard", -1, rjmsg);
    		} else if (cmd.equals("reqfinishcard")) {
    			// packet-receive
    			int playerId = jmsg.getInt("select_id");
    			
    			// packet-send
    			JSONObject rjmsg = new JSONObject();
    			try {
					rjmsg.put("select_id", playerId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			// Simply passes the stay request on to everyone as finishcard with the same player
    			// id.
    			TokClient.getInstance().sendJSONObj("finishcard", -1, rjmsg);
    		} else if (cmd.equals("selectcard")) {
    			// packet-receive
    			float dp = getResources().getDisplayMetrics().density;
    			boolean isUnfold = jmsg.getBoolean("isUnfold");
    			int select_id = jmsg.getInt("select_id");
    			int selected_inx = jmsg.getInt("selectedCard_inx");
    			int code = jmsg.getInt("code");
    			// Drops messages whose slot or code would index outside the deck or the bitmap
    			// table.
    			if (selected_inx < 0 || selected_inx >= m_cardList.size()
    					|| code < 0 || code >= m_cardOpenBmps.length)
    				return;
    			
    			// lock card
    			updatePlayerCard();
    			for (int i=0; i<m_playerCardList.size(); i++) {
    				if (m_playerCardList.get(i).user_id == select_id) {
    					m_playerCardList.get(i).isHasCard = true;
    					m_playerCardList.get(i).code = code;
    					m_cardList.get(selected_inx).isUsed = true;
    					float cardW = m_w/3;
    					m_playerCardList.get(i).targetPos.x = cardW*(i%3) + 30*dp;
    					m_playerCardList.get(i).targetPos.y = m_y + m_h + cardW*(i/3 + 1) - 55*dp;
    					m_playerCardList.get(i).targetSize.x = 40*dp;
    					m_playerCardList.get(i).targetSize.y = 60*dp;
    					// The animation start is chosen here. A tap starts the card at its grid
    					// slot; a swap starts it at the deck image drawn in the card-phase layout.
    					if (isUnfold) {
    						float xpad = m_w*0.05f;
    						float gpad = (m_h-60*dp) / 3;
    						float cardH = gpad*0.8f;
    						float cardW1 = cardH*180/266;
    						float dpad = (m_w*0.9f - cardW1) / 16;
    						RectF rect;
    						// Rebuilds a rectangle from the grid layout, with rows split at 17 and
    						// 34. It then shifts the rectangle by m_y, because the grid is drawn
    						// in game-area coordinates while the player cards are drawn in view
    						// coordinates.
    						if (selected_inx < 17)
    							rect = new RectF(xpad+selected_inx*dpad, 60*dp, xpad+selected_inx*dpad+cardW1, 60*dp+cardH);
    						else if (selected_inx < 34)
    							rect = new RectF(xpad+(selected_inx-17)*dpad, 60*dp+gpad, xpad+(selected_inx-17)*dpad+cardW1, 60*dp+gpad+cardH);
    						else
    							rect = new RectF(xpad+(selected_inx-34)*dpad, 60*dp+gpad*2, xpad+(selected_inx-34)*dpad+cardW1, 60*dp+gpad*2+cardH);
    						m_playerCardList.get(i).curPos.x = rect.centerX();
    						m_playerCardList.get(i).curPos.y = rect.centerY() + m_y;
    						m_playerCardList.get(i).curSize.x = rect.width();
    						m_playerCardList.get(i).curSize.y = rect.height();
    					} else {
    						float bigCardW = m_w/5;
        					float cardH = bigCardW*266/180;
    						// Matches onDraw's card layout, whose deck image starts at
    						// (m_w-3*cardW)/2, so the card's centre starts half a card width
    						// inside that.
    						m_playerCardList.get(i).curPos.x = (m_w-bigCardW*3)*0.5f + bigCardW*0.5f;
        					m_playerCardList.get(i).curPos.y = (m_h-cardH)*0.5f + cardH*0.5f + m_y;
        					m_playerCardList.get(i).curSize.x = bigCardW;
							m_playerCardList.get(i).curSize.y = cardH;
    					}
    					break;
    				}
    			}
    			
    			// host decide player turn
    			if (TokClient.getInstance().mIsHost) {
    				// Only the host chooses the next turn, taking the first seat without a card.
    				// After the last deal it broadcasts -1, which ends the picking phase on every
    				// device.
    				m_player_id = -1;
    				// find player turn
    				for (int i=0; i<m_playerCardList.size(); i++) {
    					if (!m_playerCardList.get(i).isHasCard) {
    						m_player_id = m_playerCardList.get(i).user_id;
    						break;
    					}
    				}
    				// packet-send
    				JSONObject rjmsg = new JSONObject();
    				try {
    					rjmsg.put("player_id", m_player_id);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				TokClient.getInstance().sendJSONObj("startgame", -1, rjmsg);
    			}
    			
    			invalidate();
    		} else if (cmd.equals("finishcard")) {
    			// packet-receive
    			int select_id = jmsg.getInt("select_id");
    			updatePlayerCard();
    			// A player is counted as finished only after the current message has been applied.
    			// The last stay therefore completes the check on that same message.
    			boolean isFinished = true;
    			for (int i=0; i<m_playerCardList.size(); i++) {
    				if (m_playerCardList.get(i).user_id == select_id) {
    					m_playerCardList.get(i).isConfirm = true;
    				}
    				if (!m_playerCardList.get(i).isConfirm) {
    					isFinished = false;
    				}
    			}
    			// host decide end game
    			if (isFinished && TokClient.getInstance().mIsHost) {
    				// packet-send
    				JSONObject rjmsg = new JSONObject();
    				try {
    					// The host alone draws the penalty, so every device gets the same text
    					// through the endgame message.
    					rjmsg.put("penaltyText", m_penaltyTextList[ new Random().nextInt(m_penaltyTextList.length) ]);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				TokClient.getInstance().sendJSONObj("endgame", -1, rjmsg);
    			}
    			invalidate();
    		} else if (cmd.equals("endgame")) {
    			// packet-receive
        		try {
        			m_penaltyText = jmsg.getString("penaltyText");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        		// The five-second delay lets players see the cards, now shown face up, before the
        		// result callback runs. destroy cancels the callback if the view goes away first.
        		mHandler.postDelayed(mEndTick, 5000);
        		invalidate();
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It recomputes the lowest code from the current player list and
     * hands the winners to the listener.
     */
    private Runnable mEndTick = new Runnable() {
		@Override
		public void run() {
			// find the players holding the lowest card
        	updatePlayerCard();
        	String winners = "";
        	// 100 is above any card code (0 to 51), so the first player read always sets the
        	// minimum. Ties are kept: every player with that code is added.
        	int min = 100;
        	for (int i=0; i<m_playerCardList.size(); i++) {
        		PlayerCard playerCard = m_playerCardList.get(i);
        		if (playerCard.code < min) {
        			min = playerCard.code;
        		}
        	}
        	for (int i=0; i<m_playerCardList.size(); i++) {
        		PlayerCard playerCard = m_playerCardList.get(i);
        		if (playerCard.code == min) {
        			// Joins names with a single space and no leading space. For example, two tied
        			// players "a" and "b" give "a b".
        			if (!(winners.isEmpty())) winners += " ";
        			winners += playerCard.username;
        		}
        	}
        	
    		if (m_callback != null)
    			m_callback.onEndGame(winners, m_penaltyText);
		}
    };
	
	// note : game interactive
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false here also declines the gesture, so no ACTION_UP follows for it.
		if (!m_isStart)
			return false;
		
		updatePlayerCard();
		
		boolean isSelectCard = false;
		for (int i=0; i<m_playerCardList.size(); i++) {
			if (!m_playerCardList.get(i).isHasCard) {
				isSelectCard = true;
				break;
			}
		}
		
		// In multi mode, only the player whose id matches the current turn may touch the grid.
		// Once all players hold cards, everyone can use their own buttons.
		if (m_isMulti && isSelectCard && m_player_id != RMApi.GetApi().m_user.id)
			return false;
		
		float mx = event.getX();
		float my = event.getY();
		float dp = getResources().getDisplayMetrics().density;
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// On press, only the button hit is recorded. The action runs on release, so a press
        	// that slides off a button still fires it.
        	if (!isSelectCard) {
        		m_clickBtnInx = -1;
        		boolean isConfirm = false;
        		for (int i=0; i<m_playerCardList.size(); i++) {
        			if (m_playerCardList.get(i).user_id == RMApi.GetApi().m_user.id) {
        				isConfirm = m_playerCardList.get(i).isConfirm;
        				break;
        			}
        		}
        		if (!isConfirm) {
                	float bw = m_w*0.4f;
                	// The same rectangles that onDraw uses: two buttons 0.4*m_w wide and 45dp
                	// tall, each 0.1*bw from the centre line and 10dp below the top of the game
                	// area.
                	if (new RectF(m_x+m_w*0.5f-bw*1.1f, m_y+10*dp, m_x+m_w*0.5f-bw*1.1f+bw, m_y+10*dp+45*dp).contains(mx, my)) {
                		m_clickBtnInx = 200;
                	} else if (new RectF(m_x+m_w*0.5f+bw*0.1f, m_y+10*dp, m_x+m_w*0.5f+bw*0.1f+bw, m_y+10*dp+45*dp).contains(mx, my)) {
                		m_clickBtnInx = 201;
                	}
            	}
        	}
            break;
        // The ACTION_DOWN case returns true through the shared end of the method, which is what
        // makes this release event arrive.
        case MotionEvent.ACTION_UP:
        {
        	// Converts the touch to game-area coordinates, because the grid is laid out relative
        	// to m_x and m_y.
        	if (isSelectCard) {
				mx -= m_x;
				my -= m_y;
				
				float ysize = m_h - 60*dp;
				float ygap = ysize/3;
				float cardH = ygap*0.8f;
				float cardW = cardH*180/266;
				float pad = m_w*0.05f;
				float pad1 = (m_w*0.9f - cardW) / 16;
				int selected_id = -1;
				RectF rect = new RectF();
				// Cards overlap when the step is smaller than the card width. Later slots
				// overwrite selected_id, so the slot drawn on top, the rightmost one, wins, just
				// as in onDraw's drawing order.
				for (int i=0; i<17; i++) {
					if (!m_cardList.get(i).isUsed) {
						rect = new RectF(pad+i*pad1, 60*dp, pad+i*pad1+cardW, 60*dp+cardH);
						if (rect.contains(mx, my))
							selected_id = i;
					}
				}
				for (int i=0; i<17; i++) {
					if (!m_cardList.get(i+17).isUsed) {
						rect = new RectF(pad+i*pad1, 60*dp+ygap, pad+i*pad1+cardW, 60*dp+ygap+cardH);
						if (rect.contains(mx, my))
							selected_id = 17+i;
					}
				}
				// The third row holds 18 cards, so it divides the same span into 17 steps. Its
				// last card then ends at 0.95*m_w like the rows above.
				pad1 = (m_w*0.9f - cardW) / 17;
				for (int i=0; i<18; i++) {
					if (!m_cardList.get(i+34).isUsed) {
						rect = new RectF(pad+i*pad1, 60*dp+ygap*2, pad+i*pad1+cardW, 60*dp+ygap*2+cardH);
						if (rect.contains(mx, my))
							selected_id = 34+i;
					}
				}
				
				// Asks for the tapped slot. Nothing changes locally until the selectcard reply
				// comes back.
				if (selected_id != -1) {
					// packet-send
					JSONObject jmsg = new JSONObject();
					try {
						jmsg.put("select_id", m_player_id);
						jmsg.put("selectedCard_inx", selected_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sent with 1 here, while the answering selectcard is sent with -1.
					TokClient.getInstance().sendJSONObj("reqselectcard", 1, jmsg);
				}
			} else {
				switch (m_clickBtnInx) {
				case 200: // change card
					// The first swap is free. The second and third are routed to the listener with
					// the number already used, so the host screen can charge for them. After three
					// swaps the button does nothing.
					if (m_hintUsed == 0) {
						usePoint(0);
					} else if (m_hintUsed <= 2) {
						if (m_callback != null)
							m_callback.onReqUsePoint(m_hintUsed, 0);
					}
					break;
				case 201: // confirm
				{
					// packet-send
					JSONObject jmsg = new JSONObject();
					try {
						jmsg.put("select_id", RMApi.GetApi().m_user.id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TokClient.getInstance().sendJSONObj("reqfinishcard", 1, jmsg);
				}
					break;
				}
				// Cleared on every release, so a later release without a new press on a button
				// does nothing.
				m_clickBtnInx = -1;
			}
            break;
        }
        default:
        	// Move and cancel events return false and skip the redraw below.
        	return false;
        }
		
		invalidate();
		return true;
	}
	
	/**
	 * type is a bit set. Bit 1 aligns left, otherwise bit 2 aligns right, otherwise the text is
	 * centred on ix. Bit 4 puts the text top at iy, otherwise bit 8 puts the baseline at iy,
	 * otherwise the text is centred on iy. For example, type 0 centres the text on both axes.
	 */
	private void drawTextAlign(Canvas canvas, String text, int txtColor, int txtSize, float ix, float iy, int type) {
		Rect rect = new Rect();
		m_txtPaint.setColor(txtColor);
		m_txtPaint.setTextSize(txtSize * getResources().getDisplayMetrics().density);
		m_txtPaint.getTextBounds(text, 0, text.length(), rect);
		// Offsets use the measured text bounds, so vertical centring is based on the glyph box of
		// this exact string rather than on font metrics.
		if (!((type&1)==0)) {
			
		} else if ((type&2)==0) {
			ix -= rect.width() * 0.5f;
		} else {
			ix -= rect.width();
		}
		
		if ((type&4)!=0) {
			iy += rect.height();
		} else if ((type&8)==0) {
			iy += rect.height() * 0.5f;
		} else {
			
		}
		canvas.drawText(text, ix, iy, m_txtPaint);
	}
	
	/**
	 * Outlined box with centred content. A pressed button dims both outline and text to about half
	 * alpha and draws its bitmap through the darkening filter. When both a bitmap and text are
	 * given, they are centred together with a 10dp gap between them.
	 */
	private void drawButton(Canvas canvas, String text, float ix, float iy, float iw, float ih, Bitmap btnBitmap, boolean isClick, float rounded) {
		m_linePaint.setColor(isClick? 0x88D3C67E: 0xFFD3C67E);
		if (rounded == 0) canvas.drawRect(ix, iy, ix+iw, iy+ih, m_linePaint);
		else canvas.drawRoundRect(ix, iy, ix+iw, iy+ih, rounded, rounded, m_linePaint);
		if (btnBitmap == null) {
			drawTextAlign(canvas, text, isClick? 0x88D3C67E: 0xFFD3C67E, 24, ix+iw*0.5f, iy+ih*0.5f, 0);
		} else {
			if (text == null) {
				canvas.drawBitmap(btnBitmap, ix+(iw-btnBitmap.getWidth())*0.5f, iy+(ih-btnBitmap.getHeight())*0.5f, isClick? m_grayPaint: m_whitePaint);
			} else {
				float dp = getResources().getDisplayMetrics().density;
				Rect rect = new Rect();
				m_txtPaint.setColor(isClick? 0x88D3C67E: 0xFFD3C67E);
				m_txtPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
				m_txtPaint.getTextBounds(text, 0, text.length(), rect);
				float contentW = btnBitmap.getWidth() + 10*dp + rect.width();
				ix += (iw - contentW)*0.5f;
				canvas.drawBitmap(btnBitmap, ix, iy+(ih-btnBitmap.getHeight())*0.5f, isClick? m_grayPaint: m_whitePaint);
				canvas.drawText(text, ix+btnBitmap.getWidth()+10*dp, iy+ih*0.5f+rect.height()*0.5f, m_txtPaint);
			}
		}
	}
	
	/**
	 * Here isGray dims a pressed button and isClick acts as an enabled flag: when it is false, the
	 * box is always dim. With both a bitmap and text, the text sits 10dp in from the left and the
	 * bitmap 10dp in from the right.
	 */
	private void drawButton2(Canvas canvas, String text, float ix, float iy, float iw, float ih, Bitmap btnBitmap, boolean isGray, boolean isClick, float rounded) {
		int boxColor = isClick? (isGray? 0x88D3C67E: 0xFFD3C67E): 0x88D3C67E;
		m_linePaint.setColor(boxColor);
		if (rounded == 0) canvas.drawRect(ix, iy, ix+iw, iy+ih, m_linePaint);
		else canvas.drawRoundRect(ix, iy, ix+iw, iy+ih, rounded, rounded, m_linePaint);
		if (btnBitmap == null) {
			drawTextAlign(canvas, text, boxColor, 24, ix+iw*0.5f, iy+ih*0.5f, 0);
		} else {
			if (text == null) {
				canvas.drawBitmap(btnBitmap, ix+(iw-btnBitmap.getWidth())*0.5f, iy+(ih-btnBitmap.getHeight())*0.5f, isGray? m_grayPaint: m_whitePaint);
			} else {
				float dp = getResources().getDisplayMetrics().density;
				Rect rect = new Rect();
				m_txtPaint.setColor(boxColor);
				m_txtPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
				m_txtPaint.getTextBounds(text, 0, text.length(), rect);
				canvas.drawBitmap(btnBitmap, ix+iw-10*dp-btnBitmap.getWidth(), iy+(ih-btnBitmap.getHeight())*0.5f, isGray? m_grayPaint: m_whitePaint);
				canvas.drawText(text, ix+10*dp, iy+ih*0.5f+rect.height()*0.5f, m_txtPaint);
			}
		}
	}
	
	/**
	 * Draws the whole bitmap, since the source fractions 0,0 to 1,1 cover the full image.
	 */
	private void drawBitmap(Canvas canvas, Bitmap bmp, Paint paint, float ix, float iy, float iw, float ih, int fitMode) {
		drawBitmap(canvas, bmp, paint, ix, iy, iw, ih, 0, 0, 1, 1, fitMode);
	}
	
	/**
	 * vx and vy give the start and vw and vh the end of the source region, as fractions of the
	 * bitmap size. Mode 0 stretches to the target. Mode 1 keeps the original size. Modes 4 and 5
	 * fit to width or height. Mode 3 covers the target. Any other mode fits the whole image
	 * inside.
	 */
	private void drawBitmap(Canvas canvas, Bitmap bmp, Paint paint, float ix, float iy, float iw, float ih, float vx, float vy, float vw, float vh, int fitMode) {
		float w = bmp.getWidth();
		float h = bmp.getHeight();
		// Float.MAX_VALUE for a target dimension means use the bitmap's own size.
		if (iw == Float.MAX_VALUE) iw = w;
		if (ih == Float.MAX_VALUE) ih = h;
		PointF srcStart = new PointF(vx, vy);
		PointF srcEnd = new PointF(vw, vh);

		if (fitMode != 0) { // fit into the target rect
			float rw;
			float rh;
			float paddingx;
			float paddingy;
			if (fitMode == 1) { // original size, centered
				rw = w;
				rh = h;
				paddingx = 0.5f * (iw - rw);
				paddingy = 0.5f * (ih - rh);
			} else {
				// true: scale to the target height, false: scale to the target width
				boolean isFitHeight;
				if (fitMode == 4) {
					isFitHeight = false;
				} else if (fitMode == 5) {
					isFitHeight = true;
				} else {
					// True when the target is relatively wider than the image. Fitting to height
					// then keeps the whole image inside with side margins. Mode 3 flips this so
					// the image covers the target and overflows instead.
					isFitHeight = iw*h > ih*w;
					if (fitMode == 3) isFitHeight = !isFitHeight;
				}
				if (isFitHeight) {
					rw = ih * w / h;
					rh = ih;
					paddingx = 0.5f * (iw - rw);
					paddingy = 0;
				} else {
					rw = iw;
					rh = iw * h / w;
					paddingx = 0;
					paddingy = 0.5f * (ih - rh);
				}
			}
			
			// crop the source region where the scaled image overflows the target
			if (paddingx < 0) {
				// Narrows the source range in proportion to the overflow. For example, a 100x100
				// image covering a 200x100 target in mode 3 scales to 200x200 with paddingy -50.
				// That gives ratios 0.25 and 0.75, so only source rows 25 to 75 are drawn.
				float startRatio = -paddingx/rw;
				float endRatio = (-paddingx+iw)/rw;
				float newStart = srcStart.x*(1-startRatio) + srcEnd.x*startRatio;
				float newEnd = srcStart.x*(1-endRatio) + srcEnd.x*endRatio;
				srcStart.x = newStart;
				srcEnd.x = newEnd;
				paddingx = 0;
			} else {
				// With no overflow, the destination shrinks to the scaled size, and the padding
				// added below centres it.
				iw = rw;
			}
			if (paddingy < 0) {
				float startRatio = -paddingy/rh;
				float endRatio = (-paddingy+ih)/rh;
				float newStart = srcStart.y*(1-startRatio) + srcEnd.y*startRatio;
				float newEnd = srcStart.y*(1-endRatio) + srcEnd.y*endRatio;
				srcStart.y = newStart;
				srcEnd.y = newEnd;
				paddingy = 0;
			} else {
				ih = rh;
			}
			ix += paddingx;
			iy += paddingy;
		}
		
		canvas.drawBitmap(bmp,
				new Rect((int)(w*srcStart.x), (int)(h*srcStart.y), (int)(w*srcEnd.x), (int)(h*srcEnd.y)),
				new RectF(ix, iy, ix+iw, iy+ih),
				paint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// In multi mode the bottom w*2/3 is kept for the player seats: two rows of three square
		// cells, each w/3 wide.
		if (m_isMulti) h -= w*2/3;
		Log.d("RockMountain", "onSizeChanged "+w+", "+h);
		m_w = w;
		// The game area leaves a 100dp strip at the top. For example, w=1080, h=1920 and density 3
		// give h=1200, m_h=900 and m_y=300.
		m_h = h-100*getResources().getDisplayMetrics().density;
		m_x = 0;
		m_y = h-m_h;
		
		// A gold band that is dark at the edges and light in the middle across the game width. It
		// is used for the turn strip and the highest-card label.
		m_gradPaint.setShader(new LinearGradient(0,0,m_w,0, new int[]{0xFFCDA33B, 0xFFFCED8B, 0xFFCDA33B}, new float[]{0,0.5f,1}, Shader.TileMode.MIRROR));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float dp = getResources().getDisplayMetrics().density;
		if (m_isMulti) h = w*2/3;
		// draw background
		canvas.drawBitmap(m_bgwoodBmp, new Rect(0, 0, m_bgwoodBmp.getWidth(), m_bgwoodBmp.getHeight()), new RectF(m_x, m_y, m_x+m_w, m_y+m_h), m_whitePaint);
		
		// Synced before the phase check, so the seat indexes below match the current users.
		updatePlayerCard();
		
		boolean isSelectCard = false;
		for (int i=0; i<m_playerCardList.size(); i++) {
			if (!m_playerCardList.get(i).isHasCard) {
				isSelectCard = true;
				break;
			}
		}
		
		// Card phase: every player holds a card. The view shows the deck image, a card back, and
		// the change and stay buttons until the local player stays.
		if (!isSelectCard) {
			// draw card
			canvas.save();
			canvas.translate(m_x, m_y);
			
			float cardW = m_w/5;
			float cardH = cardW*266/180;
			float sx = (m_w-cardW*3)*0.5f;
			float sy = (m_h-cardH)*0.5f;
			
			float ratio = cardW / m_cardBmp.getWidth();
			// The stacked deck image is shifted up and left by its extra size compared with a
			// single card, all scaled to card size, so that its front card lines up with sx, sy.
			drawBitmap(canvas, m_cardsBmp, m_whitePaint,
				sx - (m_cardsBmp.getWidth()-m_cardBmp.getWidth()) * ratio,
				sy - (m_cardsBmp.getHeight()-m_cardBmp.getHeight()) * ratio,
				m_cardsBmp.getWidth() * ratio, m_cardsBmp.getHeight() * ratio, 0);
			// A single card back in the third column of the three-card band, with the deck image
			// filling the first columns.
			drawBitmap(canvas, m_cardBmp, m_whitePaint,
				sx + cardW*2,
				sy,
				cardW, cardH, 0);
			
			canvas.restore();
			
			// show change card and stay buttons
			boolean isConfirm = false;
			for (int i=0; i<m_playerCardList.size(); i++) {
				if (m_playerCardList.get(i).user_id == RMApi.GetApi().m_user.id) {
					isConfirm = m_playerCardList.get(i).isConfirm;
					break;
				}
			}
			// The black fill sits behind the stay button only. The change button is drawn by
			// drawButton2 without a fill.
			if (!isConfirm) {
				float bw = m_w*0.4f;
				m_fillPaint.setColor(0xFF000000);
				canvas.drawRect(m_x+m_w*0.5f+bw*0.1f, m_y+10*dp, m_x+m_w*0.5f+bw*0.1f+bw, m_y+10*dp+45*dp, m_fillPaint);
				
				// After three swaps the button shows a fixed label in the dimmed style. After one
				// or two swaps it also shows the hint image for that count.
				if (m_hintUsed > 2) {
					drawButton2(canvas, "หมดสิทธิ์เปลี่ยน", m_x+m_w*0.5f-bw*1.1f, m_y+10*dp, bw, 45*dp, null, false, false, 0);
				} else if (m_hintUsed > 0) {
					Bitmap bmp = m_hintBmps[m_hintUsed-1];
					drawButton2(canvas, "เปลี่ยนการ์ด", m_x+m_w*0.5f-bw*1.1f, m_y+10*dp, bw, 45*dp, bmp, m_clickBtnInx==200, true, 0);
				} else {
					drawButton2(canvas, "เปลี่ยนการ์ด", m_x+m_w*0.5f-bw*1.1f, m_y+10*dp, bw, 45*dp, null, m_clickBtnInx==200, true, 0);
				}
				drawButton(canvas, "อยู่", m_x+m_w*0.5f+bw*0.1f, m_y+10*dp, bw, 45*dp, null, m_clickBtnInx==201, 0);
			}
		} else {
			// draw card grid
			canvas.save();
			canvas.translate(m_x, m_y);
			drawTextAlign(canvas, "เลือกการ์ด", 0xFFD3C67E, 48, w*0.5f, 25*dp, 0);
			
			float ysize = m_h - 60*dp;
			float ygap = ysize/3;
			float cardH = ygap*0.8f;
			float cardW = cardH*180/266;
			float pad = m_w*0.05f;
			float pad1 = (m_w*0.9f - cardW) / 16;
			// Draws unused slots left to right, so later cards overlap earlier ones. onTouchEvent
			// relies on this order for its hit test.
			for (int i=0; i<17; i++)
				if (!m_cardList.get(i).isUsed)
					drawBitmap(canvas, m_cardBmp, m_whitePaint, pad+i*pad1, 60*dp, cardW, cardH, 0);
			for (int i=0; i<17; i++)
				if (!m_cardList.get(i+17).isUsed)
					drawBitmap(canvas, m_cardBmp, m_whitePaint, pad+i*pad1, 60*dp+ygap, cardW, cardH, 0);
			pad1 = (m_w*0.9f - cardW) / 17;
			for (int i=0; i<18; i++)
				if (!m_cardList.get(i+34).isUsed)
					drawBitmap(canvas, m_cardBmp, m_whitePaint, pad+i*pad1, 60*dp+ygap*2, cardW, cardH, 0);
			canvas.restore();
		}
		
		// decoration
		if (isSelectCard) {
			// Looks up the seat of the player whose turn it is. If that id is not in the list, for
			// example -1 or a user who left, startGame asks the host to pick a turn again.
			int player_inx = 0;
			for (; player_inx < m_playerCardList.size(); player_inx++)
				if (m_playerCardList.get(player_inx).user_id == m_player_id)
					break;
			if (player_inx == m_playerCardList.size()) {
				startGame();
			} else {
				int cols = 3;
    			float viewsize = canvas.getWidth()/(float)cols;
    			// A strip 25dp tall at the top of the seat's cell. The row top is the canvas
    			// height minus (2-row)*w/3, so row 0 starts two cells above the bottom edge. For
    			// example, width 1080 and seat 4 give left 360 and top H-360.
    			RectF srcRect = new RectF(
    					(player_inx%3)*viewsize,
    					canvas.getHeight()-(2-player_inx/3)*viewsize,
    					viewsize, 25*dp); 
    			srcRect.right += srcRect.left;
    			srcRect.bottom += srcRect.top;
    			canvas.drawRect(srcRect, m_gradPaint);
    			drawTextAlign(canvas, "ตาคุณแล้ว", 0xFF000000, 20, (srcRect.left+srcRect.right)*0.5f, (srcRect.top+srcRect.bottom)*0.5f, 0);
			}
		} else if (!m_penaltyText.isEmpty()) {
			// Result labels: 100 and -1 lie outside the card codes, so the first player sets both
			// bounds. When one player is both lowest and highest, the gold label is drawn over the
			// black one.
			int min = 100;
        	int max = -1;
        	for (int i=0; i<m_playerCardList.size(); i++) {
        		PlayerCard playerCard = m_playerCardList.get(i);
        		if (playerCard.code < min)
        			min = playerCard.code;
        		if (playerCard.code > max)
        			max = playerCard.code;
        	}
        	
        	for (int i=0; i<m_playerCardList.size(); i++) {
        		int cols = 3;
        		float viewsize = canvas.getWidth()/(float)cols;
        		RectF srcRect = new RectF(
        				(i%3)*viewsize,
        				canvas.getHeight()-(2-i/3)*viewsize,
        				viewsize, 25*dp); 
        		srcRect.right += srcRect.left;
        		srcRect.bottom += srcRect.top;
        		PlayerCard playerCard = m_playerCardList.get(i);
        		if (playerCard.code == min) {
        			// draw min card
        			m_fillPaint.setColor(0xFF000000);
        			canvas.drawRect(srcRect, m_fillPaint);
        			drawTextAlign(canvas, "น้อยสุด", 0xFFD3C67E, 20, (srcRect.left+srcRect.right)*0.5f, (srcRect.top+srcRect.bottom)*0.5f, 0);
        		}
        		if (playerCard.code == max) {
        			// draw max card
        			canvas.drawRect(srcRect, m_gradPaint);
        			drawTextAlign(canvas, "มากสุด", 0xFF000000, 20, (srcRect.left+srcRect.right)*0.5f, (srcRect.top+srcRect.bottom)*0.5f, 0);
        		}
        	}
		} else {
			// draw confirm
			for (int i=0; i<m_playerCardList.size(); i++) {
				int cols = 3;
    			float viewsize = canvas.getWidth()/(float)cols;
    			RectF srcRect = new RectF(
    					(i%3)*viewsize,
    					canvas.getHeight()-(2-i/3)*viewsize,
    					viewsize, 25*dp); 
    			srcRect.right += srcRect.left;
    			srcRect.bottom += srcRect.top;
    			PlayerCard playerCard = m_playerCardList.get(i);
    			// Before the result arrives, each player who chose to stay gets a black seat
    			// label.
    			if (playerCard.isConfirm) {
    				// draw confirm card
    				m_fillPaint.setColor(0xFF000000);
    				canvas.drawRect(srcRect, m_fillPaint);
    				drawTextAlign(canvas, "อยู่", 0xFFD3C67E, 20, (srcRect.left+srcRect.right)*0.5f, (srcRect.top+srcRect.bottom)*0.5f, 0);
    			}
			}
		}
		
		boolean isChanged = false;
		for (int i=0; i<m_playerCardList.size(); i++) {
			if (m_playerCardList.get(i).isHasCard) {
				PlayerCard playerCard = m_playerCardList.get(i);
				float dx = playerCard.targetPos.x - playerCard.curPos.x;
				float dy = playerCard.targetPos.y - playerCard.curPos.y;
				float dw = playerCard.targetSize.x - playerCard.curSize.x;
				float dh = playerCard.targetSize.y - playerCard.curSize.y;
				// Eases each card 10% of the remaining distance per frame and snaps to the target
				// once within 2 pixels. For example, a 100-pixel move takes 38 frames, since 0.9
				// to the power 38 times 100 is under 2. Size is snapped together with position.
				if (dx*dx + dy*dy < 2*2) {
					playerCard.curPos.x = playerCard.targetPos.x;
					playerCard.curPos.y = playerCard.targetPos.y;
					playerCard.curSize.x = playerCard.targetSize.x;
					playerCard.curSize.y = playerCard.targetSize.y;
				} else {
					isChanged = true;
					playerCard.curPos.x += dx*0.1f;
					playerCard.curPos.y += dy*0.1f;
					playerCard.curSize.x += dw*0.1f;
					playerCard.curSize.y += dh*0.1f;
				}
				// Other players' cards are face up once everyone has one, while the local player's
				// own card stays face down until the penalty text arrives, after which all cards
				// are shown.
				if ((!isSelectCard && playerCard.user_id != RMApi.GetApi().m_user.id) || !m_penaltyText.isEmpty()) {
					drawBitmap(canvas, m_cardOpenBmps[playerCard.code], m_whitePaint,
							playerCard.curPos.x-playerCard.curSize.x*0.5f,
							playerCard.curPos.y-playerCard.curSize.y*0.5f,
							playerCard.curSize.x,
							playerCard.curSize.y,
							0);
				} else {
					drawBitmap(canvas, m_cardBmp, m_whitePaint,
							playerCard.curPos.x-playerCard.curSize.x*0.5f,
							playerCard.curPos.y-playerCard.curSize.y*0.5f,
							playerCard.curSize.x,
							playerCard.curSize.y,
							0);
				}
			}
		}
		// Keeps requesting frames only while some card is still moving. Once every card reaches
		// its target, the view stops redrawing on its own.
		if (isChanged) invalidate();
	}
}
