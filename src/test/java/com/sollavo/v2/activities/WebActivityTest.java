/*
 * Opens a story tile from the loaded home screen and builds the WebActivity from the intent it
 * started. The test then checks the page URL and the title in the action bar, and that pressing
 * the back arrow finishes the activity.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.v2.view.KissActionBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();

    @Test
    public void aStoryTileOpensItsPageWithItsTitleAndTheBackArrowClosesIt() {
        Activity home = TestSupport.openHome();
        ListView list = home.findViewById(R.id.homeTiles);
        // Position 5 exists only after the tiles load; the loop body is empty, so
        // TestSupport.waiting does the waiting.
        while (TestSupport.waiting(list.getCount() < 12)) {
        }
        shadowOf(list).performItemClick(5);
        Activity web = Robolectric.buildActivity(WebActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        WebView page = web.findViewById(R.id.webView);
        // The expected URL appends "web/story.html" to server_url, so it matches only while that
        // string ends in a slash.
        assertEquals(home.getString(R.string.server_url) + "web/story.html", shadowOf(page).getLastLoadedUrl());
        KissActionBar bar = (KissActionBar) TestSupport.find(web.getWindow().getDecorView(), KissActionBar.class);
        assertEquals("The station opens a new studio", bar.getTitle().toString());
        // Takes the first ImageButton in the bar as its back arrow.
        ImageButton back = (ImageButton) TestSupport.find(bar, ImageButton.class);
        back.performClick();
        assertTrue(web.isFinishing());
    }
}
