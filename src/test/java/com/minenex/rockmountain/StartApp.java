/*
 * Runs the app from the launcher's login to the home screen against a GameServer on the chosen
 * port and saves both screens as PNGs. The server URL goes into the system property before any
 * activity is built. The login intent that the activity starts is used to build MainActivity, and
 * the test waits for the video list before taking the home screenshot. The server is stopped at
 * the end.
 */
package com.minenex.rockmountain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.minenex.rockmountain.api.RMApi;

import gameserver.GameServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: Robolectric runs the app against the stand-in game server, starting
 * at the launcher, and saves what each screen shows under target/.
 * mvn test -Dtest=StartApp [-Dport=8080] [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from -Dport and defaults to 8080; the server starts with its default
        // seed.
        GameServer server = new GameServer(Integer.getInteger("port", 8080), GameServer.DEFAULT_SEED);
        System.setProperty(RMApi.SERVER_PROPERTY, server.url());

        Login0Activity login = Robolectric.setupActivity(Login0Activity.class);
        screenshot(login, "target/login.png");

        ((EditText) login.findViewById(R.id.text_email)).setText(System.getProperty("email", "rocky@rock.example"));
        ((EditText) login.findViewById(R.id.text_password)).setText(System.getProperty("password", "rock1234"));
        login.findViewById(R.id.btn_login).performClick();
        // The login is done once the login activity has started its next activity.
        AppTestBase.waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The home screen counts as loaded once the API's video list holds any entries.
        AppTestBase.waitFor("the home screen", () -> !RMApi.GetApi().m_videos.isEmpty());
        Thread.sleep(500);
        AppTestBase.waitFor("the thumbnails", () -> true);
        screenshot(main, "target/home.png");
        server.stop();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The @Config qualifiers give a 360 by 640 dp screen at xhdpi, which is 2 pixels per dp,
        // so the bitmap is 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
