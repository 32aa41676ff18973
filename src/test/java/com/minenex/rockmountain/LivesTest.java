/*
 * Loads the four seeded videos, then checks that the live list shows three of them in order and
 * that tapping a row opens its link through a view intent aimed at one fixed app package.
 */
package com.minenex.rockmountain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.minenex.rockmountain.api.RMApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivesTest extends AppTestBase {

    @Test
    public void theListShowsAllButTheFeaturedLiveNewestFirstAndOpensOne() {
        login("rocky@rock.example", "rock1234");
        // A null listener is passed, so the test polls m_videos instead of waiting on a callback.
        RMApi.GetApi().get_videos(true, null);
        waitFor("the lives", () -> RMApi.GetApi().m_videos.size() == 4);

        Live0Activity lives = Robolectric.setupActivity(Live0Activity.class);
        ListView list = lives.findViewById(R.id.listView);
        // Four videos are loaded but only three rows are shown, so one is left out of the list.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Rock Live ครั้งที่ 3", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_name)).getText().toString());
        assertEquals("Rock Live ครั้งที่ 1", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text_name)).getText().toString());

        // performItemClick runs the list's item-click listener for position 0, the newest live.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = shadowOf(lives).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=rocklive3", view.getData().toString());
        // The intent is pinned to a single package, so only that app can handle it.
        assertEquals("com.google.android.youtube", view.getPackage());
    }
}
