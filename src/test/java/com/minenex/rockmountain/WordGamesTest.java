/*
 * Tests the word games offline and online by tapping and advancing time on their custom views and
 * by reading private fields through field. pressButton finds the two buttons under each play area
 * from fractions of the view width. Online tests build a room with SecondPlayer, start the game,
 * and script the other side with send; they check what the app sent through last. Timed behaviour
 * depends on advance, so a test's assertions come after the advance that the step needs.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGamePage;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordGamesTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
    }

    /** The centre of the right-hand button under the play area ("correct"), or the left ("skip"). */
    private static void pressButton(View game, float playTop, float playHeight, boolean right) {
        float w = game.getWidth();
        // Each button is 0.4 of the width, the left one starting at 0.06w and the right at 0.54w,
        // with 0.2w added to reach the centre; for w 1000 the right centre is 740 and the left is
        // 260, both 32 dp below the play area.
        float x = right ? w * 0.5f + w * 0.04f + w * 0.2f : w * 0.5f - w * 0.44f + w * 0.2f;
        tap(game, x, playTop + playHeight + dp(game, 32));
    }

    @Test
    public void drawingOfflineShowsTheWordFirstAndACorrectAnswerAddsTen() {
        chooseModule(0, 0);
        GameDrawActivity activity = Robolectric.setupActivity(GameDrawActivity.class);
        GameDrawView game = activity.findViewById(R.id.game);
        // The drawing game's play area starts 80 dp from the top and is 140 dp shorter than the
        // view.
        float top = dp(game, 80), height = game.getHeight() - dp(game, 140);

        pressButton(game, top, height, true);
        // While the word is first shown, a press scores nothing; after three seconds the same
        // press adds 10.
        assertEquals(0, game.m_score);

        advance(3);
        pressButton(game, top, height, true);
        assertEquals(10, game.m_score);

        // Advancing 95 seconds ends the round, and the end screen receives the score of 10.
        advance(95);
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd2Activity.class.getName(), end.getComponent().getClassName());
        assertEquals(10, end.getIntExtra("score", -1));
    }

    @Test
    public void skippingInTheHintGameChangesThePage() {
        chooseModule(5, 0);
        GameHintActivity activity = Robolectric.setupActivity(GameHintActivity.class);
        GameHintView game = activity.findViewById(R.id.game);
        // The hint game's play area is 120 dp shorter than the view and centred vertically, so its
        // top is half the leftover height.
        float height = game.getHeight() - dp(game, 120);
        int page = field(game, "m_page_index");

        pressButton(game, (game.getHeight() - height) / 2, height, false);
        assertNotEquals(page, (int) field(game, "m_page_index"));
        assertEquals(0, (int) field(game, "m_score"));
        // A skip adds no score but moves the counter to 2 and changes the page.
        assertEquals(2, (int) field(game, "m_page_counter"));

        // A module of a single page keeps showing it.
        ArrayList<RMGamePage> pages = RMApi.GetApi().m_gameTypes.get(5).gameModules.get(0).gamePages;
        // Trimming the module to its first page shows that a skip keeps index 0 but still counts
        // as a new page.
        pages.subList(1, pages.size()).clear();
        GameHintView single = Robolectric.setupActivity(GameHintActivity.class).findViewById(R.id.game);
        pressButton(single, (single.getHeight() - height) / 2, height, false);
        assertEquals(0, (int) field(single, "m_page_index"));
        assertEquals(2, (int) field(single, "m_page_counter"));
    }

    @Test
    public void theRouletteStopsOnAPageAndStaysThere() {
        chooseModule(6, 0);
        GameTryActivity activity = Robolectric.setupActivity(GameTryActivity.class);
        GameTryView game = activity.findViewById(R.id.game);
        // The roulette is already running when the screen opens; a tap at the centre stops it, and
        // two more seconds leave the page unchanged, within the six pages 0 to 5.
        assertTrue(field(game, "m_isRun"));

        tap(game, game.getWidth() / 2f, game.getHeight() / 2f);
        assertFalse(field(game, "m_isRun"));
        int page = field(game, "m_page_index");
        advance(2);
        assertEquals(page, (int) field(game, "m_page_index"));
        assertTrue(page >= 0 && page < 6);
    }

    @Test
    public void aGuestFollowsTheHostsWordsAndSendsNoneOfItsOwn() throws Exception {
        SecondPlayer host = OnlineTest.guestInPebblesRoom();
        chooseModule(0, 0);
        GameDrawView game = Robolectric.buildActivity(GameDrawActivity.class, new Intent().putExtra("is_multi", true))
                .setup().get().findViewById(R.id.game);
        // Drawer id 2 is the other player, so this device only follows the game state.
        JSONObject state = new JSONObject().put("state", 1).put("timeCounter", 90).put("page_counter", 1)
                .put("page_index", 0).put("drawer_id", 2);
        host.send("client", "gamestate", state);
        sleep(50);
        // The last turn's time-up, after which the host ends the game.
        host.send("client", "gamestate", state.put("state", 4).put("timeCounter", 0));
        advance(4);
        sleep(50);
        // The latest game state the other player saw still has user_id 2, and the local
        // page_counter stays at 1, so this device sent none of its own.
        assertEquals(2, host.last("gamestate").optInt("user_id"));
        assertEquals(1, ((GameDrawView.GameState) field(game, "m_state")).page_counter);
    }

    @Test
    public void aRouletteTurnWhosePlayerLeftPassesToOneStillThere() throws Exception {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        Game4Activity room = OnlineTest.readyRoom(6, guest);
        chooseModule(6, 0);
        TokClient.getInstance().sendCreateGame();
        GameTryView game = OnlineTest.startedGame(room, GameTryActivity.class).findViewById(R.id.game);
        guest.send("broadcast", "ready2start", null);
        // After ready2start the host's turn starts with the roulette running; reqstartgame then
        // passes the turn to player 2.
        waitFor("the host's turn", () -> (boolean) field(game, "m_isRun"));
        guest.send("host", "reqstartgame", null);
        waitFor("pebble's turn", () -> (int) field(game, "m_player_id") == 2);

        guest.leave();
        sleep(50);
        // Drawing one frame lets the view notice that player 2 is gone and hand the turn back to
        // the logged-in user.
        game.draw(new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(RMApi.GetApi().m_user.id, (int) field(game, "m_player_id"));
    }

    @Test
    public void drawingOnlineCarriesTheStrokeAndEndsWithBothScores() throws Exception {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        Game4Activity room = OnlineTest.readyRoom(0, guest);
        chooseModule(0, 0);
        TokClient.getInstance().sendCreateGame();
        GameDrawActivity activity = OnlineTest.startedGame(room, GameDrawActivity.class);
        GameDrawView game = activity.findViewById(R.id.game);
        assertTrue(game.m_isMulti);

        guest.send("broadcast", "ready2start", null);
        waitFor("the first word", () -> guest.last("gamestate") != null);
        advance(3);
        float top = dp(game, 80);
        long now = SystemClock.uptimeMillis();
        // Down, move and up at three points make one stroke, which reaches the other player as a
        // line of three points.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, top + 100, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, top + 120, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, top + 140, 0));
        waitFor("the stroke", () -> guest.last("draw_line") != null);
        assertEquals(3, guest.last("draw_line").getJSONObject("data").getJSONArray("line").length());

        // Advancing 200 seconds runs the game to its end, after which the other player's score of
        // 20 lets the end screen open.
        advance(200);
        waitFor("the end of the game", () -> guest.last("reqendgame") != null);
        guest.send("broadcast", "sendscore", new JSONObject().put("score", 20));
        waitFor("the scores", () -> shadowOf(activity).peekNextStartedActivity() != null);
        GameEnd1Activity end = Robolectric.buildActivity(GameEnd1Activity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView scores = end.findViewById(R.id.listView);
        // The list has one row for each of the two players plus one more; rows 1 and 2 hold 0 and
        // 20 points.
        assertEquals(2 + 1, scores.getAdapter().getCount());
        assertEquals("0 คะแนน", ((TextView) scores.getAdapter().getView(1, null, scores).findViewById(R.id.text_score)).getText().toString());
        assertEquals("20 คะแนน", ((TextView) scores.getAdapter().getView(2, null, scores).findViewById(R.id.text_score)).getText().toString());
        guest.leave();
    }
}
