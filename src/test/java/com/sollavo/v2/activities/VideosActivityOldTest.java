/*
 * Robolectric tests for the videos page, which is reached from the home screen's drawer.
 * openVideos rebuilds the activity from the recorded intent and waits until either the content or
 * the error view settles. rows() turns a tab's list into a string of first words ended by '|'; for
 * example, the rows "Studio live" and "Backstage" give "Studio|Backstage|". The tests cover tab
 * order and tab selection in LTR and RTL locales, the sectioned list's view recycling, pull to
 * refresh, the two error screens with their retries, and where tapping a video leads. webUrl is
 * package-visible so other tests can reuse it.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.stubs.StationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosActivityOldTest {
    /**
     * The first words of the Latest tab's rows, in the order the server sends them.
     */
    private static final String TIMED = "Studio|Backstage|2024|Morning|שירים|Acoustic|Election|";
    /**
     * Captured when the test instance is created, so tearDown can restore it after tests that
     * switch to Hebrew.
     */
    private final Locale locale = Locale.getDefault();
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();
    private Activity home;

    @Before
    public void setUp() throws Exception {
        home = TestSupport.openHome();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Chooses "Videos" in the home page's drawer and waits for the page to load. */
    private Activity openVideos() {
        // Drawer item 1 is Videos. Robolectric only records the startActivity call, so the next
        // line builds the activity from that recorded intent.
        shadowOf(DrawerBaseActivityTest.openDrawer(home)).performItemClick(1);
        Activity videos = Robolectric.buildActivity(VideosActivityOld.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Ends either when loading finishes or when the error shows, so the same helper also
        // serves the failure test.
        while (TestSupport.waiting(videos.findViewById(R.id.loadingProgressBar).getVisibility() == View.VISIBLE
                && videos.findViewById(R.id.errorContainer).getVisibility() != View.VISIBLE)) {
        }
        return videos;
    }

    private static ListView list(Activity videos, int page) {
        // Assumes that the pager's child at the page's index holds that page's listView.
        return (ListView) ((ViewGroup) videos.findViewById(R.id.pager)).getChildAt(page).findViewById(R.id.listView);
    }

    private static String text(View view) {
        return ((TextView) TestSupport.find(view, TextView.class)).getText().toString();
    }

    /** The first word of each row, each followed by '|'. */
    private static String rows(ListView list) {
        String rows = "";
        for (int i = 0; i < list.getCount(); i++) {
            // split(" ")[0] returns the whole text when it has no space. Building a fresh view per
            // row reads every item, not just the ones on screen.
            rows += text(list.getAdapter().getView(i, null, list)).split(" ")[0] + "|";
        }
        return rows;
    }

    /** The URL the WebActivity started with that intent loads. */
    static String webUrl(Intent intent) {
        // Robolectric does not launch started activities by itself, so the page is built here from
        // the intent and its WebView asked for the last URL it loaded.
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return shadowOf((WebView) TestSupport.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void theTimedTabListsThePostsInServerOrderAndTheOtherBySections() {
        Activity videos = openVideos();
        ViewGroup tabs = videos.findViewById(R.id.tabLayout);
        assertEquals("Latest", text(tabs.getChildAt(0)));
        assertEquals(TIMED, rows(list(videos, 0)));
        // The tab's click calls setCurrentItem(1) on the pager.
        tabs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, ((View) list(videos, 1).getParent()).getVisibility());
        // The A-to-Z tab shows each section header as its own row ahead of its posts, for example
        // "A" followed by "Acoustic", with the Hebrew section last.
        assertEquals("A|Acoustic|2024|B|Backstage|E|Election|M|Morning|S|Studio|ש|שירים|", rows(list(videos, 1)));
        // Scrolling back up, header and video rows recycle only into rows of their own kind.
        ListView list = list(videos, 1);
        // Walking the selection from the last row back to the first makes the list lay out rows
        // and recycle them on the way up.
        for (int i = list.getCount() - 1; i >= 0; i--) {
            list.setSelection(i);
            TestSupport.idle(0);
        }
        assertEquals("A", text(list.getChildAt(0)));
    }

    @Test
    public void inAnRtlLocaleTheTabsSwapAndThePageOpensOnTheTimedTab() {
        Locale.setDefault(new Locale("he"));
        Activity videos = openVideos();
        // In the Hebrew locale, the first tab child holds the A-to-Z title.
        assertEquals("A to Z", text(videos.findViewById(R.id.tabLayout)));
        assertEquals(View.VISIBLE, ((View) list(videos, 1).getParent()).getVisibility());
        // The timed list is page 1 here, and it is the visible one.
        assertEquals(TIMED, rows(list(videos, 1)));
    }

    @Test
    public void pullToRefreshFetchesAgain() {
        View swipe = (View) list(openVideos(), 0).getParent();
        // The three events form one 390 px downward drag that starts 10 px from the top, over 100
        // ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 400, 0));
        // The page stops the spinner when the new fetch comes back.
        View spinner = TestSupport.find(swipe, ProgressBar.class);
        // The spinner must show immediately after the drag, before any fetch has come back.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        while (TestSupport.waiting(spinner.getVisibility() == View.VISIBLE)) {
        }
    }

    @Test
    public void aFailedFetchShowsTheConnectionErrorAndNoPostsTheGenericErrorEachWithARetry() throws Exception {
        station.server.stop();
        Activity videos = openVideos();
        View error = videos.findViewById(R.id.errorContainer);
        // The error's first TextView holds the message that is compared here.
        assertEquals(videos.getString(R.string.connection_error_message), text(error));
        station.server = new StationServer(18765);
        videos.findViewById(R.id.errorRetryButton).performClick();
        // The retry counts as having worked once the Latest list has any rows.
        while (TestSupport.waiting(list(videos, 0).getCount() == 0)) {
        }
        assertEquals(View.GONE, error.getVisibility());

        PageModel page = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.VIDEOS);
        // Points the videos page at the "empty" source so that a fetch succeeds but returns no
        // posts.
        page.setJSONObject(new JSONObject("{\"type\": \"videos\", \"title\": \"Videos\", \"source\": \"empty\"}"));
        videos = openVideos();
        error = videos.findViewById(R.id.errorContainer);
        assertEquals(videos.getString(R.string.generic_content_error_message), text(error));
        videos.findViewById(R.id.errorRetryButton).performClick();
        // Checked before any waiting: the click hides the error straight away, and the loop below
        // then waits for the empty result to show it again.
        assertEquals(View.GONE, error.getVisibility());
        while (TestSupport.waiting(error.getVisibility() != View.VISIBLE)) {
        }
    }

    @Test
    public void tappingAVideoStopsPlaybackAndOpensItOnTheWebOrInTheYouTubePlayer() {
        Activity videos = openVideos();
        ListView list = list(videos, 0);
        list.getAdapter().getView(0, null, list).performClick();
        // Every tap sends ACTION_STOP to the playback service first, and getNextStartedService
        // removes that intent.
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Without the YouTube package installed, the video opens in WebActivity at its watch URL.
        assertEquals("https://www.youtube.com/watch?v=aB3dE5fG7hJ", webUrl(shadowOf(videos).getNextStartedActivity()));

        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // Installing a package with this name is enough for the same tap to switch to
        // EmbeddedVideoActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(EmbeddedVideoActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }
}
