package com.minenex.rockmountain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Runs the app's code against the stand-in game server on a loopback port, with the server's
 * seed state and a new RMApi for every test.
 */
public abstract class AppTestBase {

    /**
     * Static, so each sandbox keeps one server across its tests. It is reset before each test, not
     * restarted.
     */
    protected static GameServer server;

    @Before
    public void startServer() throws Exception {
        // Each Robolectric sandbox has its own server; the setting follows the one in use.
        if (server == null)
            server = new GameServer(0, GameServer.DEFAULT_SEED);
        System.setProperty(RMApi.SERVER_PROPERTY, server.url());
        // Puts the seed state back, so nothing one test writes to the server reaches the next.
        server.reset();
        // Clearing the singleton drops the previous test's login and loaded lists.
        resetSingleton(RMApi.class);
    }

    @After
    public void leaveRoom() throws Exception {
        // Disconnect before the instance is cleared, so no session from this test stays open into
        // the next.
        TokClient.getInstance().disconnectSession();
        resetSingleton(TokClient.class);
    }

    /**
     * Each singleton must keep itself in a static field named instance. Renaming that field breaks
     * every test.
     */
    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A room that pebble (id 2) opened on the server; its code. */
    public static String pebblesRoom() throws Exception {
        // Writes the room straight into server state, with no request. 7 is the session id and
        // hostId 2 is pebble.
        server.state().getJSONObject("gameSessions").put("482913", new JSONObject().put("id", 7).put("hostId", 2));
        return "482913";
    }

    /** Runs the main looper until the condition holds, while replies come in from the server. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock time, because replies arrive from other threads, not from the looper's own
        // clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // sleep also idles the main looper, so callbacks posted by server replies run and can
            // make the condition true.
            sleep(5);
        }
        // A last idle runs work posted in the same pass that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads a game's modules and one module's pages and chooses them, as GameCatActivity does. */
    public static void chooseModule(int gameIndex, int moduleIndex) {
        // One counter serves both loads: answer 1 is the modules, answer 2 the pages.
        final int[] answers = {0};
        RMApi.RMEventEventListener count = new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                answers[0]++;
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
                fail("the module did not load");
            }
        };
        RMApi.GetApi().get_game_types(RMApi.GetApi().m_gameTypes.get(gameIndex).id, count);
        waitFor("the modules", () -> answers[0] == 1);
        // This reads the module id from the list the first load filled, so the order of the two
        // loads matters.
        RMApi.GetApi().get_game_modules(RMApi.GetApi().m_gameTypes.get(gameIndex).gameModules.get(moduleIndex).id, count);
        waitFor("the pages", () -> answers[0] == 2);
        RMApi.GetApi().m_gameSession.game_index = gameIndex;
        RMApi.GetApi().m_gameSession.game_module_index = moduleIndex;
    }

    /** Taps a view at a point of its own, as a finger would. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the up is stamped 50 ms later. x and y are in the
        // view's own pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A private field of a game view, where the view keeps its state. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Idles the main looper after the pause, so posted work has run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static float dp(View view, float value) {
        // Converts dp to pixels for the view's screen. At density 2.0, 24 dp is 48 px.
        return value * view.getResources().getDisplayMetrics().density;
    }

    /** Lets the app's clock run on, firing its timers. */
    public static void advance(int seconds) {
        // Steps one second at a time, so a timer that reposts itself each second ticks once per
        // step. advance(3) gives three ticks.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Starts the app afresh and logs in as another account. */
    public static void loginAs(String email, String password) throws Exception {
        // Drops the current login first, so the next GetApi starts with no account.
        resetSingleton(RMApi.class);
        login(email, password);
    }

    /** Logs the seeded account in through RMApi, as Login0Activity does. */
    public static void login(String email, String password) {
        final boolean[] done = {false};
        // A refusal fails the test. Otherwise this blocks until the reply has been handled.
        RMApi.GetApi().post_login(email, password, new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                done[0] = true;
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
                fail("login refused");
            }
        });
        waitFor("login", () -> done[0]);
    }
}
