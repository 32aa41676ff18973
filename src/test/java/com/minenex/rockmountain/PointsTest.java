/*
 * Tests the points screen: entering codes, the lottery, the checks before a reward is redeemed,
 * and the history screen. Each test logs in, then opens CollectPointActivity on a given page
 * through the page_id extra. The tests check the account's points both in the app and in the fake
 * server's first user record, which starts at 100 in these tests. Lists are read through their
 * adapters, and dialogs through ShadowDialog.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minenex.rockmountain.api.RMApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends AppTestBase {

    @Before
    public void logIn() {
        login("rocky@rock.example", "rock1234");
        // The flag is cleared before any points screen opens, so every test starts with it false.
        RMApi.GetApi().m_firstCollectPoint = false;
    }

    private static CollectPointActivity points(int page) {
        // In these tests page 0 shows code entry, page 1 the lottery list and page 2 the reward
        // list.
        return Robolectric.buildActivity(CollectPointActivity.class, new Intent().putExtra("page_id", page)).setup().get();
    }

    private static JSONObject rocky() throws Exception {
        return server.state().getJSONArray("users").getJSONObject(0);
    }

    private static void send(CollectPointActivity activity, String... codes) {
        // Up to five codes fit, one per field. A sixth would run past this array.
        int[] fields = {R.id.text_code1, R.id.text_code2, R.id.text_code3, R.id.text_code4, R.id.text_code5};
        for (int i = 0; i < codes.length; i++)
            ((EditText) activity.findViewById(fields[i])).setText(codes[i]);
        activity.findViewById(R.id.btn_send).performClick();
        // The send is done when the latest dialog has closed or an AlertDialog has replaced it.
        waitFor("the codes", () -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void sentCodesAreCreditedOnceAndAnUnknownOneIsReported() throws Exception {
        CollectPointActivity activity = points(0);
        send(activity, "AB12CD34", "NOPE0000", "QW34ER56");
        // Starting from 100, the two known codes bring the total to 130.
        waitFor("the total", () -> "130".equals(((TextView) activity.findViewById(R.id.txt_points)).getText().toString()));
        assertEquals("Redeem Failed: Unknown code NOPE0000", ShadowToast.getTextOfLatestToast());
        // Accepted codes are cleared from their fields, and the rejected one stays for the user to
        // fix.
        assertEquals("", ((EditText) activity.findViewById(R.id.text_code1)).getText().toString());
        assertEquals("NOPE0000", ((EditText) activity.findViewById(R.id.text_code2)).getText().toString());

        // Resending a used code is refused, and the server total stays at 130.
        send(activity, "AB12CD34", "");
        waitFor("the refusal", () -> "Redeem Failed: Code AB12CD34 was already used".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(130, rocky().getInt("point"));
    }

    /** Taps the row of a reward or lottery list. */
    private static void pick(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        waitFor("the rewards", () -> list.getAdapter().getCount() > 1);
        // Adapter position 0 is not an item in these lists, so item row r sits at r+1. Waiting for
        // more than one entry means at least one item has loaded.
        list.getAdapter().getView(row + 1, null, list).findViewById(R.id.btn).performClick();
    }

    @Test
    public void aGachaPickRedeemsThatLotteryAfterItsConditionsAndConfirmation() throws Exception {
        CollectPointActivity activity = points(1);
        pick(activity, R.id.listView_gacha, 1);
        AlertDialog condition = (AlertDialog) ShadowDialog.getLatestDialog();
        // The conditions dialog comes first, then a confirm dialog, and only its OK button
        // redeems.
        assertEquals("ลุ้นลำโพงบลูทูธ (60 คะแนน)", ((TextView) condition.findViewById(R.id.text_name)).getText().toString());
        condition.findViewById(R.id.btn_redeem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("the result", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectPoint2Activity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("show_text", false));
        // 100 minus the 60-point lottery leaves 40. The lottery's availability drops to 1, and the
        // app marks reward 12 as redeemed.
        assertEquals(40, rocky().getInt("point"));
        assertEquals(1, server.state().getJSONArray("lotteries").getJSONObject(1).getInt("availability"));
        assertTrue(RMApi.GetApi().m_user.isRedeemReward(12));
    }

    @Test
    public void tooFewPointsOrAnEmptyProfileFieldRedeemNothing() throws Exception {
        CollectPointActivity activity = points(2);
        pick(activity, R.id.listView_redeem, 1);
        // Row 1 costs more than the account holds, so only a message dialog appears.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("คะแนนของคุณไม่เพียงพอ", message.getText().toString());

        // Blanking the phone number makes even the affordable row 0 stop at a request for more
        // profile details.
        RMApi.GetApi().m_user.tel = "";
        pick(activity, R.id.listView_redeem, 0);
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("กรุณากรอกข้อมูลผู้ใช้เพิ่มเติม", message.getText().toString());
        // Neither refusal starts an activity, changes points or uses up stock.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(100, rocky().getInt("point"));
        assertEquals(3, server.state().getJSONArray("rewards").getJSONObject(0).getInt("availability"));
    }

    @Test
    public void theHistoryListsRedeemedCodesAndItsPageButtonSwitchesThePage() {
        CollectPointActivity activity = points(0);
        send(activity, "ZX78CV90");
        activity.findViewById(R.id.btn_history).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request).setup().get();
        ListView list = history.findViewById(R.id.listView);
        waitFor("the codes", () -> list.getAdapter().getCount() == 1);
        assertEquals("ZX78CV90", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1)).getText().toString());

        // The history screen's redeem button finishes it with a result. receiveResult delivers
        // that result, and the points screen switches to the reward list.
        history.findViewById(R.id.btn_redeem).performClick();
        assertTrue(history.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listView_redeem).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals("แลกเลย", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
    }
}
