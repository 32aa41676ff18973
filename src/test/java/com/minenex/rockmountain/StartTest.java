/*
 * Tests login, logout on refusal, deep-link invites and notification popups against the server
 * that AppTestBase provides. tryLogin fills the form and reports whether the login started another
 * screen, which lets the same helper cover both success and refusal. Deep-link tests chain the
 * intents by hand: the link activity starts the login, the login starts MainActivity, and
 * MainActivity starts the room. The popup tests build server state with one user, read it as
 * another, and then add unread copies of a notification to drive the next poll.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * Returns the intent the login started, or null when the login ended with the button enabled
     * again and no new screen.
     */
    private static Intent tryLogin(Login0Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.text_email)).setText(email);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes the
        // intent it returns, so it has to be kept at the moment it is read.
        final Intent[] next = {null};
        waitFor("the login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || login.findViewById(R.id.btn_login).isEnabled());
        return next[0];
    }

    @Test
    public void loginReachesTheHomeScreenWithTheUsersNameAndPoints() {
        Login0Activity login = Robolectric.setupActivity(Login0Activity.class);
        Intent next = tryLogin(login, "rocky@rock.example", "rock1234");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Both flags are required, so the login screen must not stay in the back stack under the
        // home screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("rocky", ((Button) main.findViewById(R.id.btn_name)).getText().toString());
        // 100 is this user's starting balance, which ScanTest relies on when it expects 110.
        assertEquals("100", ((TextView) main.findViewById(R.id.txt_points)).getText().toString());
        waitFor("the live card", () -> ((TextView) main.findViewById(R.id.text_livename)).length() > 0);
        assertEquals("Rock Live ครั้งที่ 4", ((TextView) main.findViewById(R.id.text_livename)).getText().toString());
    }

    @Test
    public void anEmptyPasswordOrAWrongOneStaysOnTheLoginWithAMessage() {
        Login0Activity login = Robolectric.setupActivity(Login0Activity.class);
        assertNull(tryLogin(login, "rocky@rock.example", ""));
        assertEquals("กรุณากรอกอีเมลและรหัสผ่าน", ShadowToast.getTextOfLatestToast());

        assertNull(tryLogin(login, "rocky@rock.example", "rock12345"));
        assertEquals("Login Failed: Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anObsoleteVersionStopsTheLogin() throws Exception {
        // Setting the allowed minimum to one above the app's own version code makes this build too
        // old, whatever its version.
        server.state().getJSONObject("version").put("allowMinimum", BuildConfig.VERSION_CODE + 1);
        Login0Activity login = Robolectric.setupActivity(Login0Activity.class);
        assertNull(tryLogin(login, "rocky@rock.example", "rock1234"));
        assertEquals("แอปเวอร์ชันนี้เก่าเกินไป กรุณาอัปเดตก่อนเล่น", ShadowToast.getTextOfLatestToast());
        // An empty token shows the refused login stored nothing.
        assertTrue(RMApi.GetApi().m_token.isEmpty());
    }

    @Test
    public void aRefusedUserSendsTheHomeScreenBackToTheLogin() {
        // The server refuses this token; the home screen clears it and starts the login with the
        // same two task flags.
        RMApi.GetApi().m_token = "expired";
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor("the refusal", () -> RMApi.GetApi().m_token.isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login0Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void aDeepLinkCodeSurvivesTheLoginAndJoinsTheRoomAsGuest() {
        // A link with no code after /applink still goes to the login and leaves m_forceJoinSession
        // empty.
        DeepLinkActivity bare = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/applink"))).setup().get();
        assertEquals(Login0Activity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", RMApi.GetApi().m_forceJoinSession);

        // The code at the end of the link path must carry through the login into the room join.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/applink/482913"))).setup().get();
        Intent toLogin = shadowOf(link).getNextStartedActivity();
        assertEquals(Login0Activity.class.getName(), toLogin.getComponent().getClassName());

        Login0Activity login = Robolectric.buildActivity(Login0Activity.class, toLogin).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tryLogin(login, "rocky@rock.example", "rock1234")).setup().get();
        final Intent[] next = {null};
        waitFor("the room", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Game3Activity.class.getName(), next[0].getComponent().getClassName());
        // The default of true means a missing extra would fail, so the join has to set is_host to
        // false explicitly.
        assertEquals(false, next[0].getBooleanExtra("is_host", true));
        assertEquals("482913", RMApi.GetApi().m_gameSession.code);
        // The pending code is cleared once it has been used.
        assertEquals("", RMApi.GetApi().m_forceJoinSession);
    }

    @Test
    public void anInviteLinkTakesALoggedInUserStraightToTheRoom() throws Exception {
        String code = pebblesRoom();
        login("rocky@rock.example", "rock1234");
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite-host.example/applink/" + code))).setup().get();
        Login0Activity login = Robolectric.buildActivity(Login0Activity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        // With a session already held, the login skips its form, so the email field is never
        // inflated.
        assertNull(login.findViewById(R.id.text_email));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        final Intent[] next = {null};
        waitFor("the room", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Game3Activity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(false, next[0].getBooleanExtra("is_host", true));
        assertEquals(code, RMApi.GetApi().m_gameSession.code);
    }

    /** Pebble asks rocky to be friends; rocky's home screen, once its popup is open. */
    private static AlertDialog friendRequestPopup() throws Exception {
        // The second user sends the request to user id 1, and the test waits until the server
        // state holds an entry of type friend.
        loginAs("pebble@rock.example", "pebble5678");
        RMApi.GetApi().post_users_friend(1, null);
        waitFor("the request", () -> server.state().toString().contains("\"type\":\"friend\""));

        loginAs("rocky@rock.example", "rock1234");
        Robolectric.setupActivity(MainActivity.class);
        // The home screen counts as ready once the latest dialog is no longer showing; ten seconds
        // of main-looper time then let a poll run before the popup is awaited.
        waitFor("the home screen", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The server holds one more unread copy of the first notification; the next poll brings it. */
    private static AlertDialog nextPopup(int id, AlertDialog shown) throws Exception {
        JSONArray all = server.state().getJSONArray("notifications");
        // The string round trip makes a separate copy, so the stored first notification stays as
        // it is; only the copy gets the new id and is marked unread.
        all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", id).put("read", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The popup must be a new dialog, not the one already shown.
        waitFor("another popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPopupClosedByBackOrByItsButtonMarksItReadAndLetsTheNextOneOpen() throws Exception {
        AlertDialog popup = friendRequestPopup();
        // cancel is the path the back key takes; the popup is then closed through its button
        // below.
        popup.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RMApi.GetApi().getNotificationSize());
        AlertDialog again = nextPopup(100, popup);

        // The points screen also opens a popup for the next unread copy, which shows the popup
        // works on that screen as well.
        RMApi.GetApi().m_firstCollectPoint = false;
        Robolectric.setupActivity(CollectPointActivity.class);
        waitFor("the points screen's popup", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != again);
        AlertDialog onPoints = (AlertDialog) ShadowDialog.getLatestDialog();
        onPoints.findViewById(R.id.btn_close).performClick();
        nextPopup(101, onPoints);
    }

    @Test
    public void aFriendRequestArrivingOnTheHomeScreenOpensThePopupAndIsAccepted() throws Exception {
        AlertDialog popup = friendRequestPopup();
        ListView list = popup.findViewById(R.id.listView);
        // Row 0 is built straight from the adapter because the list may not have laid out its
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("pebble ต้องการเป็นเพื่อนกับคุณ", ((TextView) row.findViewById(R.id.text_message)).getText().toString());
        row.findViewById(R.id.btn_action).performClick();
        waitFor("the friendship", () -> {
            try {
                JSONArray friends = server.state().getJSONArray("users").getJSONObject(0).getJSONArray("friends");
                return friends.toString().contains("2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Accepting the request also leaves no unread notifications in the API.
        assertEquals(0, RMApi.GetApi().getNotificationSize());
    }
}
