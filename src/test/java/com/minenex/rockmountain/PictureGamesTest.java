/*
 * Tests the spot-the-difference game offline and online and the decode game. Each test runs as the
 * logged-in test account and picks a game module through chooseModule before the game activity
 * starts. The views are driven by taps at points worked out from their private layout fields,
 * which are read through the base class's field helper, and the tests check the score held in
 * m_score. The hint test also checks the points recorded on the fake server. The online test pairs
 * the app with a SecondPlayer guest that exchanges broadcast messages with the host.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGamePage;
import com.minenex.rockmountain.api.RMGamePoint;
import com.minenex.rockmountain.tok.TokClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PictureGamesTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
    }

    private static RMGamePage page(Object game) {
        // Looks up the page a view is showing in game type 2, module 0, using the view's private
        // m_page_index. It only fits views opened in that module.
        return RMApi.GetApi().m_gameTypes.get(2).gameModules.get(0).gamePages.get((int) field(game, "m_page_index"));
    }

    /** Taps a difference of the current picture in the upper image, where the view draws it. */
    private static void tapPoint(GameImgDiffView game, RMGamePoint point) {
        float w = field(game, "m_w"), h = field(game, "m_h"), x = field(game, "m_x"), y = field(game, "m_y");
        Bitmap image = page(game).firstBmp;
        // Works out the on-screen height of the upper picture as the smaller of two values: the
        // width times 630/1120, or half of what is left of the height after a 10dp gap. For
        // example, w=1120 and h=2000, with 10dp as 10, gives min(630, 995) = 630.
        float vh = Math.min(w * (630f / 1120f), (h - dp(game, 10)) * 0.5f);
        // Maps bitmap pixels to screen pixels. A 315-pixel-high bitmap shown 630 high gives a
        // scale of 2.
        float scale = vh / image.getHeight();
        // Centres the scaled picture by putting half of the unused width on its left.
        float left = (w - image.getWidth() * scale) * 0.5f;
        // A difference's bitmap coordinates are scaled and then shifted by the view's origin, m_x
        // and m_y, plus the centring margin.
        tap(game, left + x + point.x * scale, y + point.y * scale);
    }

    private static GameImgDiffView playing(GameImgDiffActivity activity) {
        GameImgDiffView game = activity.findViewById(R.id.game);
        // Taps only land on a ready picture once the view has started and finished loading, so
        // every test waits for both flags.
        waitFor("the pictures", () -> (boolean) field(game, "m_isStart") && !(boolean) field(game, "m_isLoading"));
        return game;
    }

    @Test
    public void aTappedDifferenceScoresAndAPaidHintSpendsAPointOnTheServer() throws Exception {
        chooseModule(2, 0);
        GameImgDiffView game = playing(Robolectric.setupActivity(GameImgDiffActivity.class));
        RMGamePage page = page(game);
        // The tap checks below assume the second picture is loaded and the page has exactly three
        // differences.
        assertTrue(page.secondBmp != null && page.gamePoints.size() == 3);

        // Tapping difference 1 marks only that difference and adds 10 to the score.
        tapPoint(game, page.gamePoints.get(1));
        assertTrue(page.gamePoints.get(1).ischeck);
        assertFalse(page.gamePoints.get(0).ischeck);
        assertEquals(10, (int) field(game, "m_score"));

        // The hint button sits 30dp in from the right edge and 70dp down. The first prompt is
        // cancelled, as Back would do. The second tap must then open a new dialog.
        tap(game, game.getWidth() - dp(game, 30), dp(game, 70));
        AlertDialog turnedDown = (AlertDialog) ShadowDialog.getLatestDialog();
        turnedDown.cancel();
        // Idling the main looper runs the cancel callbacks before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(game, game.getWidth() - dp(game, 30), dp(game, 70));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(turnedDown, confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the paid hint reveals difference 0 and lifts the score to 20. It also brings
        // the account's points to 99, both in the app and in the server's first user record.
        waitFor("the hint", () -> page.gamePoints.get(0).ischeck);
        assertEquals(20, (int) field(game, "m_score"));
        assertEquals(99, RMApi.GetApi().m_user.point);
        assertEquals(99, server.state().getJSONArray("users").getJSONObject(0).getInt("point"));
    }

    @Test
    public void aDecodeAnswerMovesOnOnlyWhenItIsRight() {
        chooseModule(3, 0);
        GameDecodeActivity activity = Robolectric.setupActivity(GameDecodeActivity.class);
        GameDecodeView game = activity.findViewById(R.id.game);
        waitFor("the picture", () -> (boolean) field(game, "m_isStart") && !(boolean) field(game, "m_isLoading"));
        // Keeps the starting page so the test can later tell whether the game moved on.
        int first = field(game, "m_page_index");
        // The right answer is the name of the current page in game type 3, module 0.
        String answer = RMApi.GetApi().m_gameTypes.get(3).gameModules.get(0).gamePages.get(first).name;

        // A skip turned down with Back can be asked for again.
        float skipX = (float) field(game, "m_x") + 0.5f * (float) field(game, "m_w") + dp(game, 105);
        // The skip button is 105dp right of the picture's centre and 150dp below its bottom edge.
        float skipY = (float) field(game, "m_y") + (float) field(game, "m_h") + dp(game, 150);
        tap(game, skipX, skipY);
        AlertDialog skip = (AlertDialog) ShadowDialog.getLatestDialog();
        skip.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        tap(game, skipX, skipY);
        // The negative button on the second skip prompt turns the skip down, so the page stays as
        // it was.
        assertNotSame(skip, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Types a wrong answer first and then the page's name. Each time it opens the answer box
        // with the button 100dp left of the picture's centre and 150dp below it.
        for (String typed : new String[]{"ผิด", answer}) {
            float w = field(game, "m_w"), h = field(game, "m_h"), x = field(game, "m_x"), y = field(game, "m_y");
            tap(game, x + 0.5f * w - dp(game, 100), y + h + dp(game, 150));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.text_input)).setText(typed);
            dialog.findViewById(R.id.btn_ok).performClick();
            // A wrong answer must leave both the page and the score unchanged.
            if (typed.equals("ผิด")) {
                assertEquals(first, (int) field(game, "m_page_index"));
                assertEquals(0, (int) field(game, "m_score"));
            }
        }
        // Only the right answer adds 10 and moves the game to another page.
        assertEquals(10, (int) field(game, "m_score"));
        assertNotEquals(first, (int) field(game, "m_page_index"));
    }

    @Test
    public void anOnlineImageDifferenceEndsOnTheTeamScore() throws Exception {
        // The guest takes seat 2 in a room that is made ready for game type 2.
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        Game4Activity room = OnlineTest.readyRoom(2, guest);
        chooseModule(2, 0);
        // The host sends the create-game message before startedGame waits for the game activity to
        // open.
        TokClient.getInstance().sendCreateGame();
        GameImgDiffActivity activity = OnlineTest.startedGame(room, GameImgDiffActivity.class);

        // Start handshake: after the guest's first ready message the host sends loadpage, and play
        // only begins after the guest's second ready message.
        guest.send("broadcast", "ready2start", null);
        waitFor("the first picture", () -> guest.last("loadpage") != null);
        guest.send("broadcast", "ready2start2", null);
        GameImgDiffView game = playing(activity);

        // The host finds difference 0 and the guest reports difference 2 twice. Reaching exactly
        // 20 means each find counts once toward the shared score.
        tapPoint(game, page(game).gamePoints.get(0));
        guest.send("broadcast", "clickpoint", new JSONObject().put("clickPointInx", 2));
        guest.send("broadcast", "clickpoint", new JSONObject().put("clickPointInx", 2));
        waitFor("both finds", () -> (int) field(game, "m_score") == 20);
        // Moving the clock on by 95 runs the round out, so the host opens the end screen.
        advance(95);
        waitFor("the end", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent end = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEnd0Activity.class.getName(), end.getComponent().getClassName());
        GameEnd0Activity screen = Robolectric.buildActivity(GameEnd0Activity.class, end).setup().get();
        // The end screen shows the team total of 20.
        assertEquals("20", ((TextView) screen.findViewById(R.id.txt_score)).getText().toString());
        guest.leave();
    }
}
