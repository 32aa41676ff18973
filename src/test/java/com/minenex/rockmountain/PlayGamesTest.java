package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.droidsonroids.gif.GifTextView;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
    }

    private static void frame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aSpunBottleEasesToRest() {
        GameBottleActivity activity = Robolectric.setupActivity(GameBottleActivity.class);
        GameBottleView game = activity.findViewById(R.id.game);
        tap(game, game.getWidth() / 2f, game.getHeight() / 2f);
        assertTrue((int) field(game, "m_rotateTick2") > 0);

        long end = System.currentTimeMillis() + 15000;
        while ((int) field(game, "m_rotateTick2") != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        float rest = field(game, "m_bottleRotate");
        assertEquals(0, (int) field(game, "m_rotateTick2"));
        assertTrue(rest > 0);
        advance(1);
        assertEquals(rest, (float) field(game, "m_bottleRotate"), 0f);
    }

    @Test
    public void aTappedCapScoresByItsTypeAndTheGameEndsWhenTimeIsUp() {
        RMApi.GetApi().m_gameSession.game_index = 4;
        RMApi.GetApi().m_gameSession.game_module_index = 0;
        GameCapActivity activity = Robolectric.setupActivity(GameCapActivity.class);
        GameCapView game = activity.findViewById(R.id.game);
        int[] points = {-5, 10, 50, -20, 10};

        // The caps fall by the wall clock.
        GameCapView.CapObj target = null;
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
        assertEquals(points[target.m_type], end.getIntExtra("score", 0));
    }

    @Test
    public void theFifthCapLevelShowsTheGem() {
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
        int safe = (trap + 1) % teeth.length;

        for (int tooth : new int[]{safe, trap}) {
            Point size = field(game, "m_teethSize");
            float scale = field(game, "m_scale"), x = field(game, "m_x"), y = field(game, "m_y");
            tap(game, x + scale * (0.5f * size.x + teeth[tooth].x), y + scale * (0.5f * size.y + teeth[tooth].y));
            if (tooth == safe) {
                assertEquals(10, (int) field(game, "m_score"));
                assertFalse(field(game, "m_isGameOver"));
            }
        }
        assertTrue(field(game, "m_isGameOver"));
        assertEquals(10, (int) field(game, "m_score"));
    }

    @Test
    public void swindleOnlineEndsNamingTheLowestCardsHolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        Game4Activity room = OnlineTest.readyRoom(8, guest);
        room.findViewById(R.id.btn_start).performClick();
        waitFor("the game", () -> shadowOf(room).peekNextStartedActivity() != null);
        GameSwindleActivity activity = Robolectric.buildActivity(GameSwindleActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        GameSwindleView game = activity.findViewById(R.id.game);

        guest.send("broadcast", "ready2start", null);
        waitFor("the host's turn", () -> guest.last("startgame") != null);
        float w = field(game, "m_w"), h = field(game, "m_h"), x = field(game, "m_x"), y = field(game, "m_y");
        float cardH = (h - dp(game, 60)) / 3 * 0.8f;
        tap(game, x + w * 0.05f + cardH * 90 / 266, y + dp(game, 60) + cardH / 2);
        waitFor("the host's card", () -> guest.last("selectcard") != null);
        int hostCard = guest.last("selectcard").getJSONObject("data").getInt("code");

        guest.send("host", "reqselectcard", new JSONObject().put("select_id", 2).put("selectedCard_inx", -1));
        waitFor("the guest's card", () -> guest.last("selectcard").optJSONObject("data").optInt("select_id") == 2);
        int guestCard = guest.last("selectcard").getJSONObject("data").getInt("code");

        tap(game, x + w * 0.5f + w * 0.04f + w * 0.2f, y + dp(game, 32));
        guest.send("host", "reqfinishcard", new JSONObject().put("select_id", 2));
        waitFor("the end", () -> guest.last("endgame") != null);
        advance(6);

        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd3Activity.class.getName(), end.getComponent().getClassName());
        String loser = hostCard < guestCard ? "rocky" : "pebble";
        GameEnd3Activity screen = Robolectric.buildActivity(GameEnd3Activity.class, end).setup().get();
        assertEquals(loser, ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        assertTrue(TokClient.getInstance().isConnect());
        guest.leave();
    }
}
