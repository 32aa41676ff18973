/*
 * Tests the bottle, cap and trap games offline, and the bottle and card-swindle games online
 * against a SecondPlayer guest. Game state is pushed forward in three ways: by tapping at points
 * worked out from the views' private fields, by moving time (wall-clock sleeps, main-looper idling
 * and the base advance helper), and by frame, which makes a view draw once. Online tests build the
 * room through OnlineTest helpers and read what the guest has received with last, keyed by message
 * name. The end of each game is checked through the Intent the activity starts next.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifTextView;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
    }

    private static void frame(View view) {
        // Draws the view once onto a throwaway bitmap sized to the view. The view must already be
        // laid out, because createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aSpunBottleEasesToRest() {
        GameBottleActivity activity = Robolectric.setupActivity(GameBottleActivity.class);
        GameBottleView game = activity.findViewById(R.id.game);
        // A tap in the centre starts the spin, and m_rotateTick2 stays above zero while the bottle
        // turns.
        tap(game, game.getWidth() / 2f, game.getHeight() / 2f);
        assertTrue((int) field(game, "m_rotateTick2") > 0);

        // Idles the main looper in 30ms steps until the tick count reaches zero. It gives up after
        // 15 seconds of real time, so a spin that never stops fails the assertions instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while ((int) field(game, "m_rotateTick2") != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        float rest = field(game, "m_bottleRotate");
        assertEquals(0, (int) field(game, "m_rotateTick2"));
        assertTrue(rest > 0);
        // One more step of time must not move the angle, which shows the bottle has come to rest.
        advance(1);
        assertEquals(rest, (float) field(game, "m_bottleRotate"), 0f);
    }

    @Test
    public void aTappedCapScoresByItsTypeAndTheGameEndsWhenTimeIsUp() {
        // Sets the game session's game and module directly, without going through chooseModule.
        RMApi.GetApi().m_gameSession.game_index = 4;
        RMApi.GetApi().m_gameSession.game_module_index = 0;
        GameCapActivity activity = Robolectric.setupActivity(GameCapActivity.class);
        GameCapView game = activity.findViewById(R.id.game);
        // Points for each cap, indexed by m_type. For example, type 2 scores 50 and type 3 scores
        // -20.
        int[] points = {-5, 10, 50, -20, 10};

        // The caps fall by the wall clock.
        GameCapView.CapObj target = null;
        // Makes up to 100 tries, each sleeping 100ms and drawing a frame. It takes the first cap
        // that is not type 3 and sits below the top but more than 200dp above the bottom.
        for (int step = 0; step < 100 && target == null; step++) {
            sleep(100);
            frame(game);
            ArrayList<GameCapView.CapObj> caps = field(game, "m_objList");
            for (GameCapView.CapObj cap : caps) {
                if (cap.m_type != 3 && cap.m_y > 0 && cap.m_y < game.getHeight() - dp(game, 200)) {
                    target = cap;
                    break;
                }
            }
        }
        // The cap's x is stored as a fraction of the view width, and its y is tapped 110dp lower.
        tap(game, target.m_x * game.getWidth(), target.m_y + dp(game, 110));
        assertEquals(points[target.m_type], (int) field(game, "m_score"));

        // A minute on, GAME OVER shows for two seconds before the end.
        setField(game, "m_starttime", (long) field(game, "m_starttime") - 60000);
        frame(game);
        sleep(2100);
        frame(game);
        advance(1);
        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd2Activity.class.getName(), end.getComponent().getClassName());
        // The end screen receives exactly the score earned from the one cap.
        assertEquals(points[target.m_type], end.getIntExtra("score", 0));
    }

    @Test
    public void theFifthCapLevelShowsTheGem() {
        // Module index 4, the fifth level, must show the gem animation over the game.
        RMApi.GetApi().m_gameSession.game_index = 4;
        RMApi.GetApi().m_gameSession.game_module_index = 4;
        GameCapActivity activity = Robolectric.setupActivity(GameCapActivity.class);
        GifTextView overlay = activity.findViewById(R.id.gifView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(R.drawable.g_gem, shadowOf(overlay.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aSafeToothScoresAndTheTrapToothClosesTheJaw() {
        RMApi.GetApi().m_gameSession.game_index = 7;
        RMApi.GetApi().m_gameSession.game_module_index = 1;
        GameTrapActivity activity = Robolectric.setupActivity(GameTrapActivity.class);
        GameTrapView game = activity.findViewById(R.id.game);
        Point[] teeth = field(game, "m_teethPts");
        assertEquals(8, teeth.length);
        int trap = field(game, "m_endToothInx");
        // The safe tooth is the one after the trap, wrapping round. For example, a trap at 7 gives
        // tooth 0.
        int safe = (trap + 1) % teeth.length;

        for (int tooth : new int[]{safe, trap}) {
            Point size = field(game, "m_teethSize");
            float scale = field(game, "m_scale"), x = field(game, "m_x"), y = field(game, "m_y");
            // Each tooth point is a top-left corner in unscaled picture coordinates. Adding half
            // the tooth size, scaling, then adding the view origin gives the tooth's centre on
            // screen.
            tap(game, x + scale * (0.5f * size.x + teeth[tooth].x), y + scale * (0.5f * size.y + teeth[tooth].y));
            if (tooth == safe) {
                assertEquals(10, (int) field(game, "m_score"));
                assertFalse(field(game, "m_isGameOver"));
            }
        }
        // The trap tooth ends the game without adding to the 10 already scored.
        assertTrue(field(game, "m_isGameOver"));
        assertEquals(10, (int) field(game, "m_score"));
    }

    /** The host's online bottle game with pebble in the room, once the host's first spin has come to rest. */
    private static GameBottleActivity onlineBottle(SecondPlayer guest) throws Exception {
        // Fills a room for game type 1 with the guest, then starts the game from the host's start
        // button.
        Game4Activity room = OnlineTest.readyRoom(1, guest);
        room.findViewById(R.id.btn_start).performClick();
        GameBottleActivity activity = OnlineTest.startedGame(room, GameBottleActivity.class);
        GameBottleView game = activity.findViewById(R.id.game);
        guest.send("broadcast", "ready2start", null);
        waitFor("the host's turn", () -> (boolean) field(game, "m_isStart"));
        // The tap goes half way down the part of the view above a bottom strip that is two thirds
        // of the width tall. The strip height uses integer division, so a width of 1080 gives 720.
        float h = game.getHeight() - game.getWidth() * 2 / 3;
        tap(game, game.getWidth() / 2f, h / 2f);
        spinToRest(game);
        return activity;
    }

    private static void spinToRest(GameBottleView game) {
        // Waits for the spin to begin first, so the rest loop doesn't end at once on a spin that
        // hasn't started yet.
        waitFor("the spin", () -> (int) field(game, "m_rotateTick2") > 0);
        long end = System.currentTimeMillis() + 15000;
        while ((int) field(game, "m_rotateTick2") != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    private static String loser(GameBottleView game) {
        // The loser is the user in the socket client's list at the seat index the bottle stopped
        // at.
        return TokClient.getInstance().mUsers.get((int) field(game, "m_friendHitInx")).username;
    }

    @Test
    public void anOnlineSpinEndsNamingTheSeatTheBottleStopsAt() throws Exception {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        GameBottleActivity activity = onlineBottle(guest);
        String loser = loser(activity.findViewById(R.id.game));
        // Three more steps of time after the rest make the host send endgame. The guest must see
        // the same loser, and the host's end screen must receive that name too.
        advance(3);
        waitFor("the loser", () -> guest.last("endgame") != null);
        assertEquals(loser, guest.last("endgame").getJSONObject("data").getString("loser_name"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd3Activity.class.getName(), screen.getComponent().getClassName());
        assertEquals(loser, screen.getStringExtra("loser_name"));
        guest.leave();
    }

    @Test
    public void aSpinWithinTwoSecondsOfTheLastRestEndsNamingItsOwnSeat() throws Exception {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        GameBottleView game = onlineBottle(guest).findViewById(R.id.game);
        // The guest asks for a second spin and stops it soon after the first rest. No endgame has
        // been sent when that spin stops, and the loser is read again afterwards.
        advance(1);
        guest.send("host", "reqstartrotate", null);
        guest.send("host", "reqstoprotate", null);
        spinToRest(game);
        assertNull(guest.last("endgame"));
        String loser = loser(game);
        advance(3);
        waitFor("the loser", () -> guest.last("endgame") != null);
        assertEquals(loser, guest.last("endgame").getJSONObject("data").getString("loser_name"));
        guest.leave();
    }

    @Test
    public void theSeatsCloseUpWhenTheFirstSeatLeaves() throws Exception {
        // Here the app is the guest and the second account hosts. The startgame message seats user
        // 2 first and this account second.
        SecondPlayer host = OnlineTest.guestInPebblesRoom();
        GameBottleView game = Robolectric.buildActivity(GameBottleActivity.class, new Intent().putExtra("is_multi", true))
                .setup().get().findViewById(R.id.game);
        int me = RMApi.GetApi().m_user.id;
        host.send("broadcast", "startgame", new JSONObject().put("player_id", 2).put("users", new JSONArray().put(2).put(me)));
        waitFor("the seats", () -> (boolean) field(game, "m_isStart"));

        // Once the host leaves, a 50ms wait and one frame are enough for the seat table to hold
        // only this account, now at seat 0.
        host.leave();
        sleep(50);
        frame(game);
        Hashtable<Integer, Integer> seats = field(game, "user_id_table");
        assertEquals(1, seats.size());
        assertEquals(0, (int) seats.get(me));
    }

    @Test
    public void swindleOnlineEndsNamingTheLowestCardsHolder() throws Exception {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        Game4Activity room = OnlineTest.readyRoom(8, guest);
        room.findViewById(R.id.btn_start).performClick();
        GameSwindleActivity activity = OnlineTest.startedGame(room, GameSwindleActivity.class);
        GameSwindleView game = activity.findViewById(R.id.game);

        guest.send("broadcast", "ready2start", null);
        waitFor("the host's turn", () -> guest.last("startgame") != null);
        float w = field(game, "m_w"), h = field(game, "m_h"), x = field(game, "m_x"), y = field(game, "m_y");
        // The card height is a third of the height left after 60dp, times 0.8. For example, h=960
        // with 60dp as 60 gives 240, and the tap lands 0.05w plus 240*90/266, about 81, to the
        // right.
        float cardH = (h - dp(game, 60)) / 3 * 0.8f;
        tap(game, x + w * 0.05f + cardH * 90 / 266, y + dp(game, 60) + cardH / 2);
        waitFor("the host's card", () -> guest.last("selectcard") != null);
        int hostCard = guest.last("selectcard").getJSONObject("data").getInt("code");

        // The guest asks the host to pick a card for seat 2 at index -1. The test then waits for a
        // selectcard message for seat 2.
        guest.send("host", "reqselectcard", new JSONObject().put("select_id", 2).put("selectedCard_inx", -1));
        waitFor("the guest's card", () -> guest.last("selectcard").optJSONObject("data").optInt("select_id") == 2);
        int guestCard = guest.last("selectcard").getJSONObject("data").getInt("code");

        // The first change is free; the paid second one, turned down with Back, can be asked again.
        float changeX = x + w * 0.5f - w * 0.44f + w * 0.2f;
        tap(game, changeX, y + dp(game, 32));
        waitFor("the host's new card", () -> guest.last("selectcard").optJSONObject("data").optInt("select_id") == 1);
        hostCard = guest.last("selectcard").getJSONObject("data").getInt("code");
        tap(game, changeX, y + dp(game, 32));
        AlertDialog paid = (AlertDialog) ShadowDialog.getLatestDialog();
        paid.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        tap(game, changeX, y + dp(game, 32));
        // The negative button on the second paid-change prompt declines it, so the host's card
        // stays as last sent.
        assertNotSame(paid, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The finish button sits at 0.74 of the width. The guest then finishes as well, which lets
        // the host send endgame.
        tap(game, x + w * 0.5f + w * 0.04f + w * 0.2f, y + dp(game, 32));
        guest.send("host", "reqfinishcard", new JSONObject().put("select_id", 2));
        waitFor("the end", () -> guest.last("endgame") != null);
        advance(6);

        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd3Activity.class.getName(), end.getComponent().getClassName());
        // The lower code loses. If the two codes are equal, the guest is expected as the loser.
        String loser = hostCard < guestCard ? "rocky" : "pebble";
        GameEnd3Activity screen = Robolectric.buildActivity(GameEnd3Activity.class, end).setup().get();
        assertEquals(loser, ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        // The socket client is still connected after the game has ended.
        assertTrue(TokClient.getInstance().isConnect());
        guest.leave();
    }
}
