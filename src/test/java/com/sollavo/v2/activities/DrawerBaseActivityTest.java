/*
 * Checks the page drawer opened from the action bar: it lists the pages, and choosing one opens
 * that page. openDrawer() is shared with other tests in this package; it taps the drawer icon and
 * reads the list from the dialog that appears.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sollavo.TestSupport;
import com.sollavo.v2.view.KissActionBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerBaseActivityTest {
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();

    /** Taps the drawer icon of the screen's action bar and returns the list of pages it opens. */
    static ListView openDrawer(Activity screen) {
        // Looks up the KissActionBar in the screen's view tree and clicks each ImageButton
        // directly inside it, which opens the drawer.
        ViewGroup bar = (ViewGroup) TestSupport.find(screen.getWindow().getDecorView(), KissActionBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        // Lets the click's work run on the main looper so the dialog exists before it is read.
        TestSupport.idle(0);
        // The drawer is expected to be the latest dialog shown, an AlertDialog whose list view
        // holds the page names.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void theDrawerIconListsThePagesAndChoosingOneOpensIt() {
        Activity home = TestSupport.openHome();
        ListView pages = openDrawer(home);
        // The home screen's drawer is expected to offer exactly two pages, Home then Videos.
        assertEquals(2, pages.getCount());
        assertEquals("Home", pages.getItemAtPosition(0));
        assertEquals("Videos", pages.getItemAtPosition(1));
        shadowOf(pages).performItemClick(0);
        // Choosing Home while already on the home screen starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Choosing Videos opens VideosActivityOld.
        shadowOf(pages).performItemClick(1);
        assertEquals(VideosActivityOld.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
