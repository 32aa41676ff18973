/*
 * Tests multiplayer rooms through TokClient, with SecondPlayer objects acting as the other players
 * on the same server. Helpers host a room through Game2Activity and Game3Activity, add a ready
 * guest in Game4Activity, or put this app into pebble's room as a guest. Each wait polls until a
 * started intent or TokClient's state shows the expected step. Messages that a SecondPlayer sends
 * as client or broadcast drive the app's side, and the tests then read TokClient.mUsers, the
 * dialogs, the lists and the drawn canvas.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTestBase {

    @Before
    public void allowVideo() {
        // Robolectric denies runtime permissions unless they are granted, so camera and microphone
        // access is granted before any room connects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("rocky@rock.example", "rock1234");
    }

    /** Creates a room for the game as its host through Game2Activity and opens its lobby. */
    static Game3Activity hostRoom(int gameId) {
        // The game_id extra chooses which game the new room is for.
        Game2Activity create = Robolectric.buildActivity(Game2Activity.class,
                new Intent().putExtra("game_id", gameId)).setup().get();
        // Creating the room is asynchronous, so the lobby intent only appears after the server
        // replies.
        create.findViewById(R.id.btn_createroom).performClick();
        waitFor("the room", () -> shadowOf(create).peekNextStartedActivity() != null);
        Intent lobby = shadowOf(create).getNextStartedActivity();
        // The intent has to mark this player as host, otherwise Game3Activity would behave as a
        // guest.
        assertTrue(lobby.getBooleanExtra("is_host", false));
        Game3Activity host = Robolectric.buildActivity(Game3Activity.class, lobby).setup().get();
        // The lobby counts as ready only once TokClient reports a connection.
        waitFor("the host's stream", () -> TokClient.getInstance().isConnect());
        return host;
    }

    /** The host's lobby with a second player in it, moved on to the waiting room, both ready. */
    static Game4Activity readyRoom(int gameId, SecondPlayer guest) {
        // Granted again because GameFlowTest also calls readyRoom, and that class has no
        // allowVideo step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Game3Activity host = hostRoom(gameId);
        // The guest joins with the code the server gave the host's session.
        guest.join(RMApi.GetApi().m_gameSession.code);
        waitFor("the guest in the room", () -> "pebble".equals(TokClient.getInstance().mUsers.get(1).username));
        host.findViewById(R.id.btn_next).performClick();
        // btn_next starts the waiting room, and that intent is built directly into Game4Activity.
        Game4Activity room = Robolectric.buildActivity(Game4Activity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // A broadcast ready2play from the guest is what enables btn_start on the host's screen.
        guest.send("broadcast", "ready2play", null);
        waitFor("the guest ready", () -> room.findViewById(R.id.btn_start).isEnabled());
        return room;
    }

    /** Pebble's room, pebble as its host, with this app's stream in it as a guest. */
    static SecondPlayer guestInPebblesRoom() throws Exception {
        String code = pebblesRoom();
        SecondPlayer host = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        // pebble joins first, so this player's later connection finds pebble already in the room.
        host.join(code);
        RMApi.GetApi().m_gameSession.code = code;
        // false opens TokClient as a non-host, and the wait holds once both this stream and
        // pebble's are listed.
        TokClient.getInstance().init(RuntimeEnvironment.getApplication(), code, false);
        waitFor("the guest in the room", () -> TokClient.getInstance().mUsers.size() == 2);
        // The guest's stream connects only after the host sends active, as the next wait checks.
        host.send("client", "active", null);
        waitFor("the guest's stream", () -> TokClient.getInstance().isConnect());
        return host;
    }

    /** The game screen that the waiting room starts. */
    static <T extends Activity> T startedGame(Game4Activity room, Class<T> type) {
        // Waits until the room starts a game, then builds that exact intent as the given activity
        // class.
        waitFor("the game", () -> shadowOf(room).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(type, shadowOf(room).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theHostSeesTheGuestAndStartsTheBottleGameInTheRoom() {
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        // The guest is created before the room exists and joins only once the host has a code.
        Game3Activity host = hostRoom(1);
        guest.join(RMApi.GetApi().m_gameSession.code);

        // Row 0 of the lobby list holds the player names: player0 is the host and player1 is the
        // guest.
        View header = ((ListView) host.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
        waitFor("the guest's name", () -> "pebble".equals(((TextView) header.findViewById(R.id.text_player1)).getText().toString()));
        assertEquals("rocky", ((TextView) header.findViewById(R.id.text_player0)).getText().toString());
        assertTrue(host.findViewById(R.id.btn_next).isEnabled());
        // The host answered the join with a reply message, which the guest recorded.
        assertNotNull(guest.last("reply"));

        host.findViewById(R.id.btn_next).performClick();
        Game4Activity room = Robolectric.buildActivity(Game4Activity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("pebble", ((TextView) room.findViewById(R.id.text_player1)).getText().toString());
        // Start stays disabled until the guest signals ready.
        assertFalse(room.findViewById(R.id.btn_start).isEnabled());

        guest.send("broadcast", "ready2play", null);
        waitFor("the guest ready", () -> room.findViewById(R.id.btn_start).isEnabled());
        // The guest's status icon switches to the green circle resource once the guest is ready.
        assertEquals(R.drawable.ic_circle_green,
                shadowOf(((ImageView) room.findViewById(R.id.img_status1)).getDrawable()).getCreatedFromResId());

        room.findViewById(R.id.btn_start).performClick();
        waitFor("the game", () -> shadowOf(room).peekNextStartedActivity() != null);
        Intent game = shadowOf(room).getNextStartedActivity();
        assertEquals(GameBottleActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("is_multi", false));
        // creategame carries game_index 1, the id the room was hosted for, which matches the
        // bottle game started here.
        assertEquals(1, guest.last("creategame").optJSONObject("data").optInt("game_index"));
        guest.leave();
    }

    @Test
    public void aGuestThatNeverOpenedTheCategoriesLandsInTheDrawGameWithItsFirstWord() throws Exception {
        String code = pebblesRoom();
        SecondPlayer host = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        host.join(code);
        RMApi.GetApi().m_gameSession.code = code;
        // Opened as a guest without going through the categories screen, so no module is chosen
        // before the game starts.
        Game3Activity lobby = Robolectric.buildActivity(Game3Activity.class, new Intent().putExtra("is_host", false)).setup().get();
        waitFor("the guest in the room", () -> !TokClient.getInstance().mUsers.isEmpty());
        host.send("client", "active", null);
        waitFor("the guest's stream", () -> TokClient.getInstance().isConnect());
        // The reply lists pebble as host with isready 1, and that sends the guest's lobby on to
        // the waiting room.
        JSONObject reply = new JSONObject().put("users", new JSONArray().put(new JSONObject()
                .put("stream_id", host.streamId).put("id", 2).put("username", "pebble").put("avatar", "")
                .put("isready", 1).put("ishost", true)));
        host.send("client", "reply", reply);
        waitFor("the waiting room", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent waiting = shadowOf(lobby).getNextStartedActivity();
        // The same reply sent a second time must not start another waiting room. The 50 ms sleep
        // lets it arrive before the check.
        host.send("client", "reply", reply);
        sleep(50);
        assertNull(shadowOf(lobby).peekNextStartedActivity());
        Game4Activity room = Robolectric.buildActivity(Game4Activity.class, waiting).setup().get();

        // creategame chooses game 0 and module 0, the draw game's first module, whose first page
        // name the canvas is expected to show.
        host.send("broadcast", "creategame", new JSONObject().put("game_index", 0).put("game_module_index", 0));
        GameDrawView game = startedGame(room, GameDrawActivity.class).findViewById(R.id.game);
        // The state points the draw view at page 0 with 90 seconds on the timer.
        host.send("client", "gamestate", new JSONObject().put("state", 1).put("timeCounter", 90)
                .put("page_counter", 1).put("page_index", 0).put("drawer_id", 1));
        waitFor("the first word", () -> {
            // Each poll draws the view into a new bitmap and scans the Robolectric canvas's text
            // history for the first page's name.
            Canvas canvas = new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
            game.draw(canvas);
            boolean shown = false;
            for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
                shown |= shadowOf(canvas).getDrawnTextEvent(i).text.equals("แมว");
            }
            return shown;
        });
        host.leave();
    }

    @Test
    public void droppedStreamsLeaveWhereverTheReplyPutThemAndThisPlayerStays() throws Exception {
        String code = pebblesRoom();
        // Three other players join before this one, so the lobby starts with four users.
        SecondPlayer[] others = {new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble"),
                new SecondPlayer(RuntimeEnvironment.getApplication(), 3, "boulder"),
                new SecondPlayer(RuntimeEnvironment.getApplication(), 4, "gravel")};
        for (SecondPlayer other : others)
            other.join(code);
        RMApi.GetApi().m_gameSession.code = code;
        Robolectric.buildActivity(Game3Activity.class, new Intent().putExtra("is_host", false)).setup();
        TokClient tok = TokClient.getInstance();
        waitFor("the others", () -> tok.mUsers.size() == 4);
        others[0].send("client", "active", null);
        waitFor("the guest's stream", () -> tok.isConnect());
        // The host's order: pebble, boulder, this player, gravel.
        String[] streams = {others[0].streamId, others[1].streamId, tok.mPUser.stream_id, others[2].streamId};
        // Each id lines up with the stream at the same index.
        int[] ids = {2, 3, RMApi.GetApi().m_user.id, 4};
        JSONArray users = new JSONArray();
        for (int i = 0; i < streams.length; i++)
            users.put(new JSONObject().put("stream_id", streams[i]).put("id", ids[i]).put("username", "p" + i)
                    .put("avatar", "").put("isready", 0).put("ishost", i == 0).put("user_order", i));
        others[0].send("client", "reply", new JSONObject().put("users", users));
        // The wait holds only when this player's own object, not an equal copy, sits at index 2.
        waitFor("the order", () -> tok.mUsers.get(2) == tok.mPUser);

        // boulder sits before this player. After boulder leaves, three users remain and this
        // player is still among them.
        others[1].leave();
        sleep(50);
        assertEquals(3, tok.mUsers.size());
        assertTrue(tok.mUsers.contains(tok.mPUser));

        // Once the host and the last other player have also left, only this player remains and a
        // dialog with the expected message is shown.
        others[0].leave();
        others[2].leave();
        sleep(50);
        assertEquals(1, tok.mUsers.size());
        assertTrue(tok.mUsers.contains(tok.mPUser));
        assertEquals("ห้องปิดแล้ว", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void joiningByCodeGoesThroughTheTextDialogIntoTheLobbyAsGuest() {
        // game_id 5 travels into the lobby intent together with is_host false.
        Game2Activity join = Robolectric.buildActivity(Game2Activity.class, new Intent().putExtra("game_id", 5)).setup().get();
        join.findViewById(R.id.btn_joinroom).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText("482913");
        // The lobby starts as soon as OK is pressed, without waiting on the server, so the intent
        // is read without polling.
        dialog.findViewById(R.id.btn_ok).performClick();

        Intent lobby = shadowOf(join).getNextStartedActivity();
        assertEquals(Game3Activity.class.getName(), lobby.getComponent().getClassName());
        assertFalse(lobby.getBooleanExtra("is_host", true));
        assertEquals(5, lobby.getIntExtra("game_id", 0));
        assertEquals("482913", RMApi.GetApi().m_gameSession.code);
    }

    @Test
    public void aSearchForNobodyEmptiesTheListAndAnInviteReachesTheFoundUser() throws Exception {
        // Hosting game 0 leaves this player in the lobby with its search header at row 0.
        Game3Activity host = hostRoom(0);
        ListView list = host.findViewById(R.id.listView);
        EditText search = list.getAdapter().getView(0, null, null).findViewById(R.id.text_search);
        // Before any search, the list holds the header plus one row, a total of 2.
        assertEquals(1, list.getAdapter().getCount() - 1);

        search.setText("nobody");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A search with no match leaves only the header, a count of 1.
        waitFor("an empty list", () -> list.getAdapter().getCount() == 1);

        search.setText("pebble");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // pebble's search returns one user, shown at row 1 after the header.
        waitFor("pebble", () -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_addfriend).performClick();
        // The add button sends the invite, and the toast confirms that the server accepted it.
        waitFor("the invite", () -> "Invite Complete".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read before the account switch so it can be compared with the invite's.
        String code = RMApi.GetApi().m_gameSession.code;

        // This player leaves the room before switching accounts, so pebble's login starts without
        // an open session.
        TokClient.getInstance().disconnectSession();
        // loginAs clears RMApi first, so pebble's notifications load into a fresh singleton.
        loginAs("pebble@rock.example", "pebble5678");
        // Ten seconds of main-looper time let the app's timers fire before the notification count
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the notification", () -> RMApi.GetApi().getNotificationSize() == 1);
        assertEquals("invite", RMApi.GetApi().m_notifications.get(0).type);
        // The invite carries the room code taken before the switch.
        assertEquals(code, RMApi.GetApi().m_notifications.get(0).code);
    }
}
