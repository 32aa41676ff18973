/*
 * Runs a spot-the-difference round as a custom View: two versions of a page image are stacked,
 * taps inside the circles stored as RMGamePoint entries mark differences as found, and a 90-second
 * counter limits each page, with five pages per game. Local play applies every action at once. In
 * multiplayer, actions go out as TokClient messages and take effect in onUpdateMessage, where the
 * host alone picks pages and decides when a page is cleared. Pages and their found flags live in
 * the shared RMApi game session; this view only reads and marks them, and the listener supplies
 * images and receives the final score. The expected order is setGameListener and m_isMulti, then
 * init; skipGame picks a page and requests its images, and startGame or the startgame message
 * reveals it and starts the countdown.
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
import com.minenex.rockmountain.api.RMGamePoint;
import com.minenex.rockmountain.api.RMGameSession;
import com.minenex.rockmountain.tok.TokClient;
import com.minenex.rockmountain.tok.TokClient.TUser;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameImgDiffView extends View
{
    private Context m_context;
    
    /**
     * The view reaches its host screen only through this listener: onReqImage asks for the images
     * of a chosen page index, onReqUsePoint forwards skip and hint button taps as fixed type/value
     * pairs, and onEndGame reports the score.
     */
    public interface GameListener
    {
        public void onReqImage(int page_index);
        public void onReqUsePoint(int type, int value);
        public void onEndGame(int score);
    }
    private GameListener m_callback = null;
    public void setGameListener(GameListener callback)
    {
        m_callback = callback;
    }
    
    /**
     * Round length in counter ticks; mCounterTick subtracts one per second, so 90 gives a
     * 90-second page, and onDraw divides by it to size the timer bar.
     */
    private int MAX_TIMECOUNTER = 90;

    /**
     * Chooses local or networked play; init, onSizeChanged and onDraw all read it, so it must be
     * set before layout and before init.
     */
    public boolean m_isMulti = true;
    private boolean m_isStart = false, m_isLoading = false;
    /**
     * t_page_index is the page picked and being loaded, and m_page_index is the page drawn and
     * hit-tested; startGame and the startgame message copy the first into the second. m_page_count
     * is the zero-based number of the page in play, and it is -1 after init.
     */
    private int t_page_index = 0, m_page_index = 0, m_page_count = 0;
    private int m_score;
    /**
     * Seconds left on the page; it keeps counting past zero down to -3 before the game ends, and
     * each wrong tap takes 3 off it.
     */
    private int m_ansCounter = 0;
    
    private Bitmap m_btnHintBmp, m_btnSkipBmp;
    private Paint m_darkBlendPaint, m_whitePaint, m_grayPaint, m_fillPaint, m_linePaint, m_line2Paint, m_txtPaint;
    
    /**
     * Target of the current touch, set on ACTION_DOWN and acted on at ACTION_UP: -1 for nothing, a
     * spot index, 200 for skip, 201 for hint, or 300 for a tap on a picture that hit no spot.
     * onDraw grays the skip or hint bitmap while it holds 200 or 201.
     */
    private int m_clickBtnInx = -1;
    /**
     * Play area in pixels, set by onSizeChanged: m_w and m_h are its size, and m_x and m_y are
     * where the upper picture starts.
     */
    private float m_w = 0, m_h = 0;
    private float m_x = 0, m_y = 0;
    
    public GameImgDiffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
        
        // density converts dp to pixels; on a density-3 screen, 32 * scale gives 96px text.
        final float scale = getResources().getDisplayMetrics().density;
        
        m_btnHintBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.g_btn_help);
        m_btnSkipBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.g_btn_skip);
        m_darkBlendPaint = new Paint(); m_darkBlendPaint.setColor(0xFF000000); m_darkBlendPaint.setAlpha(128);
        m_whitePaint = new Paint(); m_whitePaint.setColor(0xFFFFFFFF);
        m_grayPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
	  	cm.setSaturation(0);
	  	// The filter uses the matrix set here. It scales red, green and blue to 60 percent and
	  	// keeps alpha, so bitmaps drawn with m_grayPaint come out darker, which is how onDraw
	  	// shows a pressed button.
	  	cm.set(new float[] {
                0.6f, 0, 0, 0, 0,
                0, 0.6f, 0, 0, 0,
                0, 0, 0.6f, 0, 0,
                0, 0, 0, 1, 0})
                ;
        m_grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        m_fillPaint = new Paint(); m_fillPaint.setColor(0xFF000000);
        m_linePaint = new Paint(); m_linePaint.setColor(0xFF000000); m_linePaint.setStyle(Paint.Style.STROKE);
        m_line2Paint = new Paint(); m_line2Paint.setStrokeWidth(3 * scale); m_line2Paint.setColor(0xFF000000); m_line2Paint.setStyle(Paint.Style.STROKE);
		m_txtPaint = new Paint(); m_txtPaint.setTypeface(Typeface.createFromAsset(m_context.getAssets(), "fonts/db_sharp_x.ttf")); m_txtPaint.setColor(0xFFD3C67E);  m_txtPaint.setTextSize(32 * scale); 
    }
    
    /**
     * Resets for a new game; with m_page_count at -1, the first skipGame makes it 0, and the label
     * then shows page 1.
     */
    public void init()
    {
        m_isStart = false; m_isLoading = false; m_page_index = 0; m_page_count = -1; 
        m_score = 0;
        m_clickBtnInx = -1;
        
        // Local play picks and requests the first page at once, while multiplayer waits for the
        // ready2start message.
        if(!m_isMulti) skipGame();
    }
    
    /**
     * Stops the countdown chain; otherwise the Runnable keeps reposting itself on the main looper
     * and can still call onEndGame later.
     */
    public void destroy()
    {
        mHandler.removeCallbacks(mCounterTick);
    }
    
    /**
     * Reveals the loaded page and starts its countdown. Locally this happens right here; in
     * multiplayer only the host sends startgame, and the start itself runs in the startgame branch
     * of onUpdateMessage.
     */
    public void startGame()
    {
        // Returns only when a page has started and its time has run out; in every other case, a
        // call restarts the counter at MAX_TIMECOUNTER.
        if(m_isStart && m_ansCounter <= 0) return;
        
        if(m_isMulti)
        {
            if(TokClient.getInstance().mIsHost)
            {
                TokClient.getInstance().sendJSONObj("startgame", -1, null);
            }
        }else
        {
            m_isStart = true; m_ansCounter = MAX_TIMECOUNTER; 
            // Removing any pending tick first keeps a single countdown chain; two chains would
            // take two seconds off per second.
            mHandler.removeCallbacks(mCounterTick);
            mHandler.postDelayed(mCounterTick, 1000);
            // Clearing m_isLoading lets onTouchEvent accept taps on the newly shown page.
            m_page_index = t_page_index; m_isLoading = false;
        }
    }
    
    /**
     * Moves to the next page, or ends the game after the fifth. In multiplayer, each caller resets
     * the ready flags, but only the host picks a page and broadcasts it with loadpage; locally,
     * the pick goes straight to onReqImage.
     */
    public void skipGame()
    {
        if(m_isMulti)
        {
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int size = users.size();
            for(int i = 0; i < size; i++)
            {
                TUser user = users.get(i);
                // Sets every user to 2, the value the ready2start branch waits for.
                user.isready = 2;
            }
            
            if(TokClient.getInstance().mIsHost)
            {
            	// Ends on the skip from the fifth page: m_page_count goes from -1 to 0 on the
            	// first pick, and a skip while it is 4 gives 4 + 1 == 5, so reqendgame is sent
            	// instead of a new page.
            	if(m_page_count + 1 == 5)
                {
                    TokClient.getInstance().sendJSONObj("reqendgame", -1, null);
                }else{
                    RMGameSession gameSession = RMApi.GetApi().m_gameSession;
                    RMGameModule module = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index);
                    int old_page_index = t_page_index = m_page_index;
                    // Draws random indexes until one differs from the page in play, so a page
                    // never repeats back to back; right after init m_page_index is 0, so the first
                    // page is never index 0.
                    do{ t_page_index = new Random().nextInt(module.gamePages.size()); } while(t_page_index == old_page_index);
                    m_page_count++;
                    
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("page_index", t_page_index);
                        jobj.put("page_count", m_page_count);
                    } catch (JSONException e) { e.printStackTrace(); }
                    
                    // Blocks the host's own taps until startgame arrives; peers set the same flag
                    // when they handle loadpage.
                    m_isLoading = true;
                    TokClient.getInstance().sendJSONObj("loadpage", -1, jobj);
                }
            }
        }else{
            // The same five-page limit as in multiplayer, but the score goes straight to
            // onEndGame.
            if(m_page_count + 1 == 5)
            {
                if(m_callback != null) 
                {
                    m_callback.onEndGame(m_score);
                }
            }else{
                RMGameSession gameSession = RMApi.GetApi().m_gameSession;
                RMGameModule module = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index);
                int old_page_index = t_page_index = m_page_index;
                do{ t_page_index = new Random().nextInt(module.gamePages.size()); } while(t_page_index == old_page_index);
                m_page_count++;

                m_isLoading = true;
                if(m_callback != null) m_callback.onReqImage(t_page_index);
            }
        }
    }
    
    /**
     * Penalty for a miss: 3 seconds off, clamped at 0, so the tick still counts from 0 down to its
     * -3 end point.
     */
    private void wrongclick()
    {
        m_ansCounter -= 3;
        if(m_ansCounter < 0) m_ansCounter = 0;
    }
    
    /**
     * In multiplayer, only the message is sent, and marking, scoring and the all-found check
     * happen in the clickpoint branch of onUpdateMessage. Locally, the spot is marked, 10 points
     * are added, and the game skips to the next page once no spot is left unchecked.
     */
    private void clickPoint(int clickPointInx)
    {
        if(m_isMulti)
        {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("clickPointInx", clickPointInx);
            } catch (JSONException e) { e.printStackTrace(); }
            
            TokClient.getInstance().sendJSONObj("clickpoint", -1, jobj);
        }else{
            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            ArrayList<RMGamePoint> gamePoints = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index).gamePages.get(m_page_index).gamePoints;
            
            gamePoints.get(clickPointInx).ischeck = true;
            m_score += 10;
            
            int cc = 0;
            // The loop stops at the first unchecked spot, so cc reaches gamePoints.size() only
            // when every spot is checked; with 5 spots all found, cc ends at 5.
            for(cc = 0; cc < gamePoints.size(); cc++)
            {
                if(gamePoints.get(cc).ischeck == false) break;
            }
            if(cc == gamePoints.size()) skipGame();
        }
    }
    
    /**
     * Type 0 skips the page. Type 1 reveals the first spot not yet found through the same
     * clickPoint path as a tap, so it also scores 10. A hint with every spot found, or any other
     * type, does nothing.
     */
    public void usePoint(int type)
    {
        if(type == 0)
        {
            if(m_isMulti)
            {
                TokClient.getInstance().sendJSONObj("skipgame", -1, null);
            }else{
                skipGame();
            }
        }else
        if(type == 1)
        {
            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            ArrayList<RMGamePoint> gamePoints = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index).gamePages.get(m_page_index).gamePoints;
            int cc = 0;
            for(cc = 0; cc < gamePoints.size(); cc++)
            {
                if(gamePoints.get(cc).ischeck) continue;
                clickPoint(cc);
                break;
            }
        }
    }
    
    /**
     * Applies game messages received through TokClient and ignores commands not listed.
     * ready2start leads to skipGame, so the host sends loadpage; ready2start2 leads to startGame,
     * so the host sends startgame.
     */
    public void onUpdateMessage(String command, JSONObject jobj)
    {
        if(command.equals("ready2start"))
        {
            boolean ready2play = true;
            
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int size = users.size();
            for(int i = 0; i < size; i++)
            {
                TUser user = users.get(i);
                // A single user not at 2 is enough to keep waiting.
                if(user.isready != 2) { ready2play = false; break; }
            }
            
            if(ready2play)
            {
                skipGame();
            }
        }else if(command.equals("loadpage"))
        {
            try {
                m_page_count = jobj.getInt("page_count");
                // Page count and index come from the host, so every peer shows the same page and
                // label; on a JSON error, the earlier values are kept.
                t_page_index = jobj.getInt("page_index");
            } catch (JSONException e) { e.printStackTrace(); }  

            // The page is only requested here; it is shown once startgame copies t_page_index into
            // m_page_index.
            m_isLoading = true;
            if(m_callback != null) m_callback.onReqImage(t_page_index);
        }
        else if(command.equals("ready2start2"))
        {
            boolean ready2play = true;
            
            ArrayList<TUser> users = TokClient.getInstance().mUsers;
            int size = users.size();
            for(int i = 0; i < size; i++)
            {
                TUser user = users.get(i);
                if(user.isready != 3) { ready2play = false; break; }
            }
            
            if(ready2play)
            {
                startGame();
            }
        }
        else if(command.equals("startgame"))
        {
            // Matches local startGame: the counter is reset, only one tick chain runs, the loaded
            // page is shown and taps are unlocked.
            m_ansCounter = MAX_TIMECOUNTER; 
            mHandler.removeCallbacks(mCounterTick);
            mHandler.postDelayed(mCounterTick, 1000);
            
            m_isStart = true; 
            m_page_index = t_page_index; 
            m_isLoading = false;
        }
        else if(command.equals("clickpoint"))
        {
            int clickPointInx = -1;
            try {
                clickPointInx = jobj.getInt("clickPointInx");
            } catch (JSONException e) { e.printStackTrace(); }
            // clickPointInx stays -1 when the key is missing or not an int, and such a message is
            // dropped.
            if(clickPointInx < 0) return;
            
            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            ArrayList<RMGamePoint> gamePoints = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index).gamePages.get(m_page_index).gamePoints;
            // So is an index past this page's points, and a spot already found, which a second
            // tap on it sends again.
            if(clickPointInx >= gamePoints.size() || gamePoints.get(clickPointInx).ischeck) return;

            // Each peer handling the message marks the spot and adds 10 to its own m_score, so a
            // find by any player counts toward the same total; a repeat is dropped above, so a
            // spot scores once.
            gamePoints.get(clickPointInx).ischeck = true;
            m_score += 10;
            
            // Only the host checks whether the page is cleared, so one loadpage follows each
            // cleared page.
            if(TokClient.getInstance().mIsHost)
            {
                int cc = 0;
                for(cc = 0; cc < gamePoints.size(); cc++)
                {
                    if(gamePoints.get(cc).ischeck == false) break;
                }
                if(cc == gamePoints.size()) skipGame();
            }
        }
        else if(command.equals("skipgame"))
        {
            skipGame();
        }
        else if(command.equals("wrongclick"))
        {
            wrongclick();
        }
        else if(command.equals("reqendgame"))
        {
            // The score reported is this view's own m_score.
            if(m_callback != null) m_callback.onEndGame(m_score);
        }
    }
        
    @Override
    public boolean onTouchEvent(MotionEvent event) {  
        
        // Taps are ignored before the start, while a page loads, and once the counter hits 0,
        // which covers the three-tick grace period before onEndGame.
        if(!m_isStart || m_isLoading || m_ansCounter <= 0) return false;
        
        float tx = event.getX(), ty = event.getY();

        final float scale = this.getResources().getDisplayMetrics().density;
          
        RMGameSession gameSession = RMApi.GetApi().m_gameSession;
        RMGameModule module = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index);
        ArrayList<RMGamePoint> gamePoints = module.gamePages.get(m_page_index).gamePoints;
        
        Bitmap firstBmp = module.gamePages.get(m_page_index).firstBmp;
        
        if(firstBmp == null) return false;
        float fullImgW = firstBmp.getWidth(), fullImgH = firstBmp.getHeight();
        
        switch(event.getAction()) {  
            case MotionEvent.ACTION_DOWN:                   
                m_clickBtnInx = -1;
                
                if(m_ansCounter != 0) 
                {
                    // Height of each picture pane: the smaller of the width times 630/1120 and
                    // half the height left after the 10dp gap. For example, with m_w 1080, m_h
                    // 1500 and density 3, 607.5 beats (1500 - 30) / 2 = 735; a 1120x630 image then
                    // gets c_w 1080, c_x 0 and c_s about 0.964.
                    float vh = Math.min(m_w * (630f / 1120f), (m_h - 10 * scale) * 0.5f);
                    float c_w = fullImgW * vh / fullImgH;
                    float c_x = (m_w - c_w) * 0.5f, c_s = vh / fullImgH;
                    
                    float minr = Float.MAX_VALUE; int minrc = -1; 
                    
                    // hit test against the spots on the upper image
                    for(int cc = 0; cc < gamePoints.size(); cc++)
                    {
                        if(gamePoints.get(cc).ischeck) continue;
                        // Spot positions are in image pixels; scaling by c_s and adding the
                        // letterbox offset c_x and the area origin gives screen coordinates.
                        float mx = c_x + m_x + gamePoints.get(cc).x * c_s, my = (0 * scale + m_y) + (gamePoints.get(cc).y * c_s);
                        // fr is squared distance over squared scaled radius, so fr <= 1 means
                        // inside the circle, and the smallest ratio wins when circles overlap. For
                        // example, a radius of 20 image px at c_s 0.5 is 10px on screen, and a tap
                        // 5px from the centre gives 25 / 100 = 0.25.
                        float fr = ((mx-tx)*(mx-tx)+(my-ty)*(my-ty)) / ((gamePoints.get(cc).radius*c_s)*(gamePoints.get(cc).radius*c_s));
                        if(fr < minr) { minr = fr; minrc = cc; }
                    }
                    // The nearest spot still counts as missed when the tap lies outside its
                    // circle.
                    if(minr > 1) minrc = -1;
                    
                    // then against the spots on the lower image
                    if(minrc == -1)
                    {
                        minr = Float.MAX_VALUE; minrc = -1;
                        for(int cc = 0; cc < gamePoints.size(); cc++)
                        {
                            if(gamePoints.get(cc).ischeck) continue;
                            // Same spots on the lower picture, shifted down by vh plus the 10dp
                            // gap, so a difference can be found on either picture.
                            float mx = c_x + m_x + gamePoints.get(cc).x * c_s, my = (vh + 10 * scale + m_y) + (gamePoints.get(cc).y * c_s);
                            float fr = ((mx-tx)*(mx-tx)+(my-ty)*(my-ty)) / ((gamePoints.get(cc).radius*c_s)*(gamePoints.get(cc).radius*c_s));
                            if(fr < minr) { minr = fr; minrc = cc; }
                        }   
                        if(minr > 1) minrc = -1;
                    }
                    
                    m_clickBtnInx = minrc;
                    
                    // Buttons are tested only when no spot was hit; these are the rectangles
                    // onDraw draws the skip and hint bitmaps into, measured from the right edge.
                    if(m_clickBtnInx == -1) 
                        if((new RectF(m_w - 50 * scale, 5 * scale, m_w - 10 * scale, 45 * scale)).contains(tx, ty))
                            m_clickBtnInx = 200; // m_btnSkipBmp
                    
                    if(m_clickBtnInx == -1) 
                        if((new RectF(m_w - 50 * scale, 50 * scale, m_w - 10 * scale, 95 * scale)).contains(tx, ty))
                            m_clickBtnInx = 201; // m_btnHintBmp
                    
                    // A tap inside either picture's image rectangle that hit nothing is a wrong
                    // click, while the black side bands are not; shifting y by the lower pane's
                    // offset lets one rectangle serve both pictures.
                    if(m_clickBtnInx == -1)
                        if((new RectF(c_x, -0 * scale, c_x + c_w, vh)).contains(tx - m_x, ty - m_y)
                                ||
                           (new RectF(c_x, -0 * scale, c_x + c_w, vh)).contains(tx - m_x, ty - ((vh + 10 * scale) + m_y)))
                            m_clickBtnInx = 300; // wrong click
                    
                }
                break;
                  
            // Drags are not tracked; the target chosen on ACTION_DOWN is acted on at ACTION_UP
            // wherever the finger lifts.
            case MotionEvent.ACTION_MOVE:                          
                return false;  
                  
            case MotionEvent.ACTION_UP:         
                
                // Skip and hint are only requested from the listener here; the view applies
                // nothing itself.
                if(m_clickBtnInx == 200)
                {
                    if(m_callback != null) m_callback.onReqUsePoint(3, 0);
                }else if(m_clickBtnInx == 201)
                {
                    if(m_callback != null) m_callback.onReqUsePoint(1, 1);
                }
                else if(m_clickBtnInx == 300)
                {
                    if(m_isMulti)
                    {
                        TokClient.getInstance().sendJSONObj("wrongclick", -1, null);
                    }else{
                        wrongclick();
                    }
                }
                else
                {
                    if(m_clickBtnInx == -1) { }
                    else
                    {
                        clickPoint(m_clickBtnInx);
                    }
                }  
                
                // Clearing the target ungrays a pressed button on the redraw below.
                m_clickBtnInx = -1;
                
                break;  
            default:  
                return false;  
        }  
          
        this.invalidate();
        
        return true;  
    } 
      
    /**
     * Places text by align bits. Bit 1 keeps x as the left edge; otherwise bit 2 makes x the right
     * edge, or else x is the centre. Bit 4 puts y at the top; otherwise bit 8 keeps y as the
     * baseline, or else y is the middle. Align 0 centres on both axes. It changes m_txtPaint's
     * colour and size, so other callers set their own.
     */
    private void drawTextAlign(Canvas canvas, String text, int color, int size, float x, float y, int align)
    {
        Rect rect = new Rect();
        final float scale = this.getResources().getDisplayMetrics().density;
        m_txtPaint.setColor(color); m_txtPaint.setTextSize(size * scale); m_txtPaint.getTextBounds(text, 0, text.length(), rect);
        if((align&1)==0) {x -= (align&2)!=0? rect.width() : rect.width()*0.5f;}
        if((align&4)!=0) {y += rect.height();}else if((align&8)==0) {y += rect.height()*0.5f;}
        canvas.drawText(text, x, y, m_txtPaint);
    }
      
    private void drawButton(Canvas canvas, String text, float btnX, float btnY, float btnW, float btnH, Bitmap btnImg, boolean isLocked, float round)
    {
         m_linePaint.setColor(isLocked? 0x88D3C67E : 0xFFD3C67E);
         if(round == 0) canvas.drawRect(btnX, btnY, btnX+btnW, btnY+btnH, m_linePaint); else canvas.drawRoundRect(btnX, btnY, btnX+btnW, btnY+btnH, round, round, m_linePaint);
         if(btnImg == null)
         {
             drawTextAlign(canvas, text, isLocked? 0x88D3C67E : 0xFFD3C67E, 24, btnX+btnW*0.5f, btnY+btnH*0.5f, 0);
         }
         else
         {
             if(text == null)
             {
                 canvas.drawBitmap(btnImg, btnX + (btnW-btnImg.getWidth())*0.5f, btnY + (btnH-btnImg.getHeight())*0.5f, isLocked? m_grayPaint : m_whitePaint);
             }else{
                 final float scale = this.getResources().getDisplayMetrics().density;
                 Rect rect = new Rect();
                 m_txtPaint.setColor(!isLocked? 0xFFD3C67E : 0x88D3C67E); m_txtPaint.setTextSize(24 * scale); m_txtPaint.getTextBounds(text, 0, text.length(), rect);
                 float fx = btnX + (btnW-(10 * scale+rect.width()+btnImg.getWidth()))*0.5f;
                 canvas.drawBitmap(btnImg, fx, btnY + (btnH-btnImg.getHeight())*0.5f, isLocked? m_grayPaint : m_whitePaint);
                 canvas.drawText(text, fx+10 * scale+btnImg.getWidth(), btnY+btnH*0.5f+rect.height()*0.5f, m_txtPaint);
             }
         }
    }
    
    /**
     * Posting on the main looper runs each tick on the UI thread, the same thread as the touch and
     * draw code that read m_ansCounter.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mCounterTick = new Runnable() {
        public void run() {
            invalidate();
            m_ansCounter--;
            // The game ends three ticks after the counter reaches 0: starting from 90, the tick
            // that reaches -3 is the 93rd, about 93 seconds in. Touches already stop at 0, and no
            // further tick is posted after the end.
            if(m_ansCounter <= 0 - (3))
            {
                if(m_callback != null) { m_callback.onEndGame(m_score); }
            }else{
                mHandler.postDelayed(mCounterTick, 1000);
            }
        }
    };
    
    /**
     * In multiplayer, the bottom w*2/3 pixels stay outside the play area, and the top 100dp stay
     * free for the label, timer and buttons. For example, with w 1080, h 2160 and density 3, th =
     * 2160 - 720 = 1440, m_h = 1440 - 300 = 1140, and m_y = 300.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        final float scale = this.getResources().getDisplayMetrics().density;
        
        int th = h;
        if(m_isMulti) th -= (w * 2 / 3);
        
        Log.d("RockMountain", "onSizeChanged " + w + ", " + th);
        
        m_w = w; m_h = th - 100*scale; m_x = 0; m_y = th-m_h;
    }

    @Override
    public void onDraw(Canvas canvas) {
        
        final float scale = this.getResources().getDisplayMetrics().density;
        
        int vw = canvas.getWidth(), vh = canvas.getHeight();
        
        if(m_isMulti)
        {
            // The same multiplayer reservation as in onSizeChanged, so the overlay and the timer
            // placement stay above that space.
            vh -= (vw * 2 / 3);
        }
        
        if(!m_isStart)
        {
            canvas.drawRect(0, 0, vw, vh, m_darkBlendPaint);
            drawTextAlign(canvas, "กำลังโหลดข้อมูล", 0xFFD3C67E, 48, vw*0.5f, vh*0.5f, 0);
        }
        else
        {
            RMGameSession gameSession = RMApi.GetApi().m_gameSession;
            RMGameModule module = RMApi.GetApi().m_gameTypes.get(gameSession.game_index).gameModules.get(gameSession.game_module_index);
            
            // Remaining time mapped onto 30 segments by integer division, so 45 seconds left gives
            // 15; at 0 and below it is 0 or negative, and nothing is filled during the grace
            // period.
            int counterSize = (m_ansCounter*30)/MAX_TIMECOUNTER;
            
            float TW = 273*scale, TH = 25*scale;
            float TX = 0, TY = 0;
            if(m_isMulti)
            {
                TX = (vw - 50*scale - TW) * 0.5f;
                TY = 0 * scale+70*scale;
            }else{
                TX = (vw - TW) * 0.5f; 
                TY = vh - 80 * scale;
            }
            m_linePaint.setColor(0xFF888888);
            canvas.drawRect(TX, TY, TX+TW, TY+TH, m_linePaint);
            
            float [] hsv = { 0, 0.8f, 1.0f };
            for(int cc = 0; cc < counterSize; cc++)
            {
                // Hue is cc*4 in integer steps, from 0 (red) at the left to 116 (green) at the
                // right, so the green end empties first. Each segment is 6dp wide on a 9dp step
                // starting 3dp in, so the 30th ends at 270dp, inside the 273dp outline.
                hsv[0] = cc * 120 / 30;
                m_fillPaint.setColor(Color.HSVToColor(hsv));
                canvas.drawRect(3*scale + TX + (9*cc)*scale, 3*scale + TY, TX + (9*cc+9)*scale, TY + 22*scale, m_fillPaint);
            }
            
            {
            	Bitmap firstBmp = module.gamePages.get(m_page_index).firstBmp;
            	Bitmap secondBmp = module.gamePages.get(m_page_index).secondBmp;
            	ArrayList<RMGamePoint> gamePoints = module.gamePages.get(m_page_index).gamePoints;
                
                if(firstBmp != null)
                {
                    float fullImgW = firstBmp.getWidth(), fullImgH = firstBmp.getHeight();
                    // This must match the pane layout in onTouchEvent, or taps and drawn circles
                    // stop lining up.
                    float vh1 = Math.min(m_w * (630f / 1120f), (m_h - 10 * scale) * 0.5f);
                    float c_w = fullImgW * vh1 / fullImgH;
                    float c_x = (m_w - c_w) * 0.5f, c_s = vh1 / fullImgH;
                    float c_y = 0;
                    
                    // Diff 1
                    
                    canvas.save();
                    
                    canvas.translate(m_x, m_y + c_y);
                    
                    m_fillPaint.setColor(0xFF000000);
                    // A full-width black band behind each pane letterboxes an image narrower than
                    // the area.
                    canvas.drawRect(0, 0, m_w, vh1, m_fillPaint);
                    
                    if(firstBmp != null)
                    {
                        canvas.drawBitmap(firstBmp, new Rect(0, 0, firstBmp.getWidth(), firstBmp.getHeight()), new RectF(c_x, c_y, c_x+c_w, c_y+vh1), m_whitePaint);
                    }
                    
                    m_line2Paint.setColor(0xFF00FF00);
                    for(int cc = 0; cc < gamePoints.size(); cc++)
                    {
                        if(gamePoints.get(cc).ischeck == false) continue;
                        // Found spots get a green circle at the same image coordinates on both
                        // pictures.
                        canvas.drawCircle(c_x + (gamePoints.get(cc).x*c_s), c_y + (gamePoints.get(cc).y*c_s), (gamePoints.get(cc).radius*c_s), m_line2Paint);
                    }
                    
                    canvas.restore();

                    // Diff 2
                    
                    canvas.save();
                    
                    // The lower pane starts vh1 plus a 10dp gap below the upper one, the same
                    // offset the hit test uses.
                    canvas.translate(m_x, m_y + vh1+c_y + 10*scale);
                    
                    m_fillPaint.setColor(0xFF000000);
                    canvas.drawRect(0, 0, m_w, vh1, m_fillPaint);
                    
                    if(secondBmp != null)
                    {
                        canvas.drawBitmap(secondBmp, new Rect(0, 0, secondBmp.getWidth(), secondBmp.getHeight()), new RectF(c_x, c_y, c_x+c_w, c_y+vh1), m_whitePaint);
                    }
                    
                    m_line2Paint.setColor(0xFF00FF00);
                    for(int cc = 0; cc < gamePoints.size(); cc++)
                    {
                        if(gamePoints.get(cc).ischeck == false) continue;
                        canvas.drawCircle(c_x + (gamePoints.get(cc).x*c_s), c_y + (gamePoints.get(cc).y*c_s), (gamePoints.get(cc).radius*c_s), m_line2Paint);
                    }
                    
                    canvas.restore();
                }
            }
            
            // The label shows the one-based page number, m_page_count + 1.
            drawTextAlign(canvas, "ภาพที่ " + (m_page_count+1), 0xFFD3C67E, 36, vw*0.5f, 0*scale + 30*scale, 0);
            
            // A button pressed on ACTION_DOWN is drawn through the darkening filter until the
            // touch ends.
            canvas.drawBitmap(m_btnSkipBmp, new Rect(0, 0, m_btnSkipBmp.getWidth(), m_btnSkipBmp.getHeight()), new RectF(vw - 50 * scale, 5 * scale, vw - 10 * scale, 45 * scale), m_clickBtnInx==200? m_grayPaint : m_whitePaint);
            canvas.drawBitmap(m_btnHintBmp, new Rect(0, 0, m_btnHintBmp.getWidth(), m_btnHintBmp.getHeight()), new RectF(vw - 50 * scale, 50 * scale, vw - 10 * scale, 95 * scale), m_clickBtnInx==201? m_grayPaint : m_whitePaint);
        }
    } 
}
