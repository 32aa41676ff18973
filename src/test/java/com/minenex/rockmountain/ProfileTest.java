/*
 * Tests editing the profile and adding friends, all as the second seeded account unless a test
 * logs in again. Changes made through the forms are checked on the fake server's user records.
 * Logging in again with loginAs reloads the user and proves what was stored. The friend search
 * goes through ProfileSearchActivity, whose first list row holds the search box.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

    @Before
    public void logIn() {
        login("pebble@rock.example", "pebble5678");
    }

    private static JSONObject account(int index) throws Exception {
        return server.state().getJSONArray("users").getJSONObject(index);
    }

    @Test
    public void anEditedProfileWithItsBirthDateIsSavedOnTheServerAndSurvivesARefresh() throws Exception {
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        ListView list = profile.findViewById(R.id.listView);
        // Row 0 of the profile list is the edit form, and the rows after it are friends.
        View form = list.getAdapter().getView(0, null, list);
        ((EditText) form.findViewById(R.id.text_firstname)).setText("Pebble");
        ((EditText) form.findViewById(R.id.text_address)).setText("9 River Road, Chiang Mai");
        form.findViewById(R.id.radio_female).performClick();

        form.findViewById(R.id.btn_dob).performClick();
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so 4 shows as 05 in the button text.
        picker.updateDate(1995, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the date", () -> "1995-05-07".equals(((Button) form.findViewById(R.id.btn_dob)).getText().toString()));

        form.findViewById(R.id.btn_save).performClick();
        waitFor("the save", () -> "บันทึกแล้ว".equals(ShadowToast.getTextOfLatestToast()));
        // The second user record on the server holds the saved birth date and gender.
        assertEquals("1995-05-07", account(1).getString("dob"));
        assertEquals("female", account(1).getString("gender"));

        // Logging in again reloads the user from the server, which shows the edits were stored and
        // not only kept in memory.
        loginAs("pebble@rock.example", "pebble5678");
        assertEquals("Pebble", RMApi.GetApi().m_user.firstName);
        assertEquals("9 River Road, Chiang Mai", RMApi.GetApi().m_user.address);
        assertEquals("1995-05-07", RMApi.GetApi().m_user.dob);
    }

    private static ListView search(ProfileSearchActivity activity, String name) {
        ListView list = activity.findViewById(R.id.listView);
        // The search box lives in list row 0, and the search editor action submits it. The box
        // emptying marks the search as finished.
        EditText box = list.getAdapter().getView(0, null, list).findViewById(R.id.text_search);
        box.setText(name);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> box.length() == 0);
        return list;
    }

    @Test
    public void aFoundUserIsAddedAndShowsInTheProfilesFriends() throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        ListView friends = profile.findViewById(R.id.listView);
        // Only the form row exists, so the account starts with no friends.
        assertEquals(0, friends.getAdapter().getCount() - 1);
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.btn_search).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        ProfileSearchActivity searchScreen = Robolectric.buildActivity(ProfileSearchActivity.class, open).setup().get();

        // No match leaves just the search row. One match adds a second row.
        assertEquals(1, search(searchScreen, "nobody").getAdapter().getCount());
        ListView found = search(searchScreen, "boulder");
        assertEquals(2, found.getAdapter().getCount());
        found.getAdapter().getView(1, null, found).findViewById(R.id.btn_addfriend).performClick();
        waitFor("the friendship", () -> RMApi.GetApi().m_user.friends.size() == 1);
        waitFor("the friend's name", () -> "boulder".equals(RMApi.GetApi().m_user.friends.get(0).username));
        // The server records the friendship by user id in the account's friends array.
        assertEquals("[3]", account(1).getJSONArray("friends").toString());

        // Pausing and resuming reloads the list, and the friend's row hides its add button.
        controller.pause().resume();
        TextView name = friends.getAdapter().getView(1, null, friends).findViewById(R.id.text_name);
        assertEquals("boulder", name.getText().toString());
        assertEquals(View.INVISIBLE, friends.getAdapter().getView(1, null, friends).findViewById(R.id.btn_addfriend).getVisibility());
    }

    @Test
    public void addingSomeoneAlreadyAFriendSaysSoAndPostsNothing() throws Exception {
        // This account already has the found user as a friend. Adding again shows a toast and
        // creates no friend notification.
        loginAs("rocky@rock.example", "rock1234");
        ProfileSearchActivity searchScreen = Robolectric.setupActivity(ProfileSearchActivity.class);
        ListView found = search(searchScreen, "boulder");
        found.getAdapter().getView(1, null, found).findViewById(R.id.btn_addfriend).performClick();
        assertEquals("This friend is already added", ShadowToast.getTextOfLatestToast());
        assertFalse(server.state().getJSONArray("notifications").toString().contains("friend"));
    }
}
