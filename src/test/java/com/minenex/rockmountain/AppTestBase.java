package com.minenex.rockmountain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Runs the app's code against the stand-in game server on a loopback port, with the server's
 * seed state and a new RMApi for every test.
 */
public abstract class AppTestBase {

    protected static GameServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new GameServer(0, GameServer.DEFAULT_SEED);
            System.setProperty(RMApi.SERVER_PROPERTY, server.url());
        }
        server.reset();
        resetSingleton(RMApi.class);
    }

    @After
    public void leaveRoom() throws Exception {
        TokClient.getInstance().disconnectSession();
        resetSingleton(TokClient.class);
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, while replies come in from the server. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app afresh and logs in as another account. */
    public static void loginAs(String email, String password) throws Exception {
        resetSingleton(RMApi.class);
        login(email, password);
    }

    /** Logs the seeded account in through RMApi, as Login0Activity does. */
    public static void login(String email, String password) {
        final boolean[] done = {false};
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
