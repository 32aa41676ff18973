/*
 * Drives the game screens under Robolectric against the loopback game server, logged in as the
 * seeded user. The tests cover the game list, the rule dialog, an offline category pick, a locked
 * category that costs points, an online pick that reaches a second player, and both end screens.
 * Helpers open the categories screen through the intent the app itself starts and press a
 * category's button through the list adapter. Assertions read the RMApi and TokClient singletons,
 * which AppTestBase clears around each test.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.TokClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameFlowTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
    }

    /** Opens the draw game's categories the way Game1Activity's offline button does. */
    private static GameCatActivity drawCategories() {
        // game_id 0 is the draw game. The offline button starts the categories screen
        // asynchronously, so the helper polls until the start is recorded.
        Game1Activity detail = Robolectric.buildActivity(Game1Activity.class, new Intent().putExtra("game_id", 0)).setup().get();
        detail.findViewById(R.id.btn_offline).performClick();
        waitFor("the categories", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the recorded intent, so a later peek on detail returns
        // null.
        return Robolectric.buildActivity(GameCatActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static void pick(GameCatActivity cat, int position) {
        ListView list = cat.findViewById(R.id.listView);
        // The row is built straight from the adapter, so no layout pass is needed. The click goes
        // to the row's btn child, not to the list's item-click listener.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btn).performClick();
    }

    @Test
    public void theGameListShowsNineGamesAndOpensTheChosenOne() {
        Game0Activity games = Robolectric.setupActivity(Game0Activity.class);
        ListView list = games.findViewById(R.id.listView);
        // The adapter reports one row more than the nine games.
        assertEquals(9 + 1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(3, null, list).findViewById(R.id.text_name);
        assertEquals("จับผิดภาพ", name.getText().toString());

        // Row 3 opens game_id 2, one less than its position, which matches the extra row counted
        // above.
        list.getAdapter().getView(3, null, list).findViewById(R.id.btn_play).performClick();
        Intent detail = shadowOf(games).getNextStartedActivity();
        assertEquals(Game1Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("game_id", -1));
    }

    @Test
    public void theRuleButtonShowsThatGamesRule() {
        Game1Activity detail = Robolectric.buildActivity(Game1Activity.class, new Intent().putExtra("game_id", 7)).setup().get();
        detail.findViewById(R.id.btn_rule).performClick();
        // The latest dialog is the rule dialog, so this lookup reads its text view rather than the
        // activity's.
        TextView rule = ShadowDialog.getLatestDialog().findViewById(R.id.text_rule);
        assertEquals(detail.getString(R.string.txt_g_rule_trap), rule.getText().toString());
    }

    @Test
    public void anOfflineCategoryPickSetsTheSessionAndStartsTheGameWithItsPages() {
        GameCatActivity cat = drawCategories();
        // A non-zero value is set first so that the assertion below proves the pick rewrote
        // game_index to 0.
        RMApi.GetApi().m_gameSession.game_index = 5;
        pick(cat, 0);
        waitFor("the game", () -> shadowOf(cat).peekNextStartedActivity() != null);

        Intent game = shadowOf(cat).getNextStartedActivity();
        assertEquals(GameDrawActivity.class.getName(), game.getComponent().getClassName());
        // This passes both when is_multi is false and when it is absent, since the default given
        // is false.
        assertFalse(game.getBooleanExtra("is_multi", false));
        assertEquals(0, RMApi.GetApi().m_gameSession.game_index);
        assertEquals(0, RMApi.GetApi().m_gameSession.game_module_index);
        // The pick also loaded the first module's pages: six of them, with the first page's name
        // checked.
        assertEquals(6, RMApi.GetApi().m_gameTypes.get(0).gameModules.get(0).gamePages.size());
        assertEquals("แมว", RMApi.GetApi().m_gameTypes.get(0).gameModules.get(0).gamePages.get(0).name);
    }

    @Test
    public void aLockedModuleStartsOnlyOnceItsCostIsSpent() throws Exception {
        GameCatActivity cat = drawCategories();
        // Position 2 costs more than the seeded points, so only a toast appears and no activity
        // starts.
        pick(cat, 2);
        assertEquals("คะแนนของคุณไม่เพียงพอ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cat).peekNextStartedActivity());

        pick(cat, 1);
        // Position 1 is affordable, so it asks for confirmation first. The positive button spends
        // the points, unlocks the module and starts the game.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the game", () -> shadowOf(cat).peekNextStartedActivity() != null);

        assertEquals(GameDrawActivity.class.getName(), shadowOf(cat).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, RMApi.GetApi().m_gameSession.game_module_index);
        // What remains after paying for module 102 is 70 points.
        assertEquals(70, RMApi.GetApi().m_user.point);
        assertTrue(RMApi.GetApi().m_user.isUnlockModule(102));
        assertEquals(5, RMApi.GetApi().m_gameTypes.get(0).gameModules.get(1).gamePages.size());
    }

    @Test
    public void anOnlinePickSendsCreateGameToTheRoom() {
        // Adds a second player, user 2 named pebble, whose last() returns the latest message of a
        // given kind that it received.
        SecondPlayer guest = new SecondPlayer(RuntimeEnvironment.getApplication(), 2, "pebble");
        // readyRoom hosts game id 6 and returns only once the guest is ready and btn_start is
        // enabled.
        Game4Activity room = OnlineTest.readyRoom(6, guest);
        room.findViewById(R.id.btn_start).performClick();
        waitFor("the categories", () -> shadowOf(room).peekNextStartedActivity() != null);
        Intent categories = shadowOf(room).getNextStartedActivity();
        assertTrue(categories.getBooleanExtra("is_multi", false));

        GameCatActivity cat = Robolectric.buildActivity(GameCatActivity.class, categories).setup().get();
        pick(cat, 0);
        // In multiplayer, the categories screen finishes instead of starting the game itself, and
        // the choice travels to the room as a creategame message.
        assertTrue(cat.isFinishing());
        waitFor("creategame", () -> guest.last("creategame") != null);
        // The game_index sent is 6, the game id the room was hosted for, not the picked position
        // 0.
        assertEquals(6, guest.last("creategame").optJSONObject("data").optInt("game_index"));
        // The room connection is still open after the pick, and guest.leave ends the guest's side.
        assertTrue(TokClient.getInstance().isConnect());
        guest.leave();
    }

    @Test
    public void theEndScreensShowTheScores() {
        TokClient tok = TokClient.getInstance();
        for (String name : new String[]{"rocky", "pebble"}) {
            TokClient.TUser user = tok.new TUser();
            user.username = name;
            // Scores come from the name length times 10: rocky gets 50 and pebble gets 60.
            user.score = name.length() * 10;
            tok.mUsers.add(user);
        }
        GameEnd1Activity end1 = Robolectric.buildActivity(GameEnd1Activity.class,
                new Intent().putExtra("is_multi", true)).setup().get();
        ListView list = end1.findViewById(R.id.listView);
        // The list shows one row beyond the two players, and row 2 shows pebble's 60.
        assertEquals(2 + 1, list.getAdapter().getCount());
        assertEquals("60 คะแนน", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text_score)).getText().toString());
        // Cleared so these players do not stay in the singleton's list for the next screen.
        tok.mUsers.clear();

        GameEnd2Activity end2 = Robolectric.buildActivity(GameEnd2Activity.class,
                new Intent().putExtra("score", 42)).setup().get();
        // The single-player end screen shows the logged-in user's name and the score extra exactly
        // as passed.
        assertEquals("rocky", ((TextView) end2.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("42", ((TextView) end2.findViewById(R.id.txt_score)).getText().toString());
    }
}
