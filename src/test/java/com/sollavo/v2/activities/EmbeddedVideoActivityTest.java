/*
 * Checks the page that plays an embedded video or playlist. open() builds the same intent the
 * videos page builds, through EmbeddedVideoActivity.getEmbeddedActivityIntent, and idles so the
 * player can load. text() and videoPlaying() then read what the page shows and whether its player
 * is playing. The tests cover stopping the app's own audio, pausing from the player bar, choosing
 * between a video id and a playlist id, screen orientation, and the web fallback with a toast.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.core.player.PlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedVideoActivityTest {
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();
    private Activity home;

    @Before
    public void setUp() throws Exception {
        home = TestSupport.openHome();
    }

    /** Opens the page with the intent the videos page builds, and lets the player load. */
    private Activity open(String url, String summary, boolean allowLandscape) {
        // Relative links get the video site's base address; anything starting with "https:" is
        // passed unchanged. The title is always "Studio session".
        Activity page = Robolectric.buildActivity(EmbeddedVideoActivity.class, EmbeddedVideoActivity.getEmbeddedActivityIntent(
                home, (url.startsWith("https:") ? "" : "https://www.youtube.com/") + url, "Studio session", summary, allowLandscape, false, false)).setup().get();
        // Runs the main looper once so the player finishes loading before the page is checked.
        TestSupport.idle(0);
        return page;
    }

    private static String text(Activity page, int id) {
        // Reads the first TextView found inside the view with that id, which for the player
        // container is where the loaded id shows.
        return ((TextView) TestSupport.find(page.findViewById(id), TextView.class)).getText().toString();
    }

    /** Whether the stand-in's player is playing. */
    private static boolean videoPlaying(Activity page) throws Exception {
        // Reads the private mYouTubePlayer field and then that object's mPlaying flag by
        // reflection, so renaming either field breaks this helper.
        Field field = EmbeddedVideoActivity.class.getDeclaredField("mYouTubePlayer");
        field.setAccessible(true);
        Object player = field.get(page);
        field = player.getClass().getDeclaredField("mPlaying");
        field.setAccessible(true);
        return field.getBoolean(player);
    }

    @Test
    public void playsTheVideoStopsTheAppsPlaybackAndPausesFromThePlayerBar() throws Exception {
        TextView show = home.findViewById(R.id.playerBarTitle);
        while (TestSupport.waiting(show.getText().length() == 0)) {
        }
        // Starts the app's own playback first, to check that opening a video stops it.
        home.findViewById(R.id.playerBarButton).performClick();
        PlaybackService service = TestSupport.runStartedServices();
        while (TestSupport.waiting(!service.isPlaying())) {
        }

        Activity page = open("watch?v=aB3dE5fG7hJ", "Three songs live", false);
        assertEquals("Studio session", page.getActionBar().getTitle());
        assertEquals("Three songs live", text(page, R.id.embeddedVideoTextView));
        // For a watch link, the video id from the v parameter is loaded.
        assertEquals("aB3dE5fG7hJ", text(page, R.id.youtube_container));
        // Landscape not allowed locks the page to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertTrue(videoPlaying(page));
        // The page asks the playback service to stop; running its commands is what makes playback
        // stop.
        TestSupport.runStartedServices();
        assertFalse(service.isPlaying());

        // On the video page, the player bar button pauses the video instead of app audio.
        page.findViewById(R.id.playerBarButton).performClick();
        TestSupport.idle(0);
        assertFalse(videoPlaying(page));
        // The action bar's ImageButton is expected to close the page.
        TestSupport.find(page.findViewById(R.id.embeddedVideoKissActionBar), ImageButton.class).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPlaylistLoadsByItsIdWithTheTitleBelowAndLandscapeAllowed() {
        // A playlist link is loaded by its list id. With no summary, the title takes the text slot
        // below the player, and allowing landscape leaves orientation unspecified.
        Activity page = open("playlist?list=PLq1w2e3r4t5y6u7", null, true);
        assertEquals("PLq1w2e3r4t5y6u7", text(page, R.id.youtube_container));
        assertEquals("Studio session", text(page, R.id.embeddedVideoTextView));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.getRequestedOrientation());
        // A watch link that also carries a list parameter loads the playlist, not the single
        // video.
        page = open("watch?v=aB3dE5fG7hJ&list=PLq1w2e3r4t5y6u7&index=2", null, true);
        assertEquals("PLq1w2e3r4t5y6u7", text(page, R.id.youtube_container));
    }

    @Test
    public void aVideoLinkWithMoreParametersOrAShortLinkLoadsTheVideo() {
        // Extra parameters after the video id, and the short link form with its query, must still
        // yield the bare id.
        assertEquals("aB3dE5fG7hJ", text(open("watch?v=aB3dE5fG7hJ&t=42s", null, false), R.id.youtube_container));
        assertEquals("aB3dE5fG7hJ", text(open("https://youtu.be/aB3dE5fG7hJ?si=Xy1", null, false), R.id.youtube_container));
    }

    @Test
    public void aVideoThatCannotPlayOpensOnTheWeb() {
        // A video the player can't play shows the redirect toast, finishes the page and opens the
        // same full link on the web.
        Activity page = open("watch?v=gone", null, false);
        assertEquals(page.getString(R.string.redirect_to_webview), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertEquals("https://www.youtube.com/watch?v=gone", VideosActivityOldTest.webUrl(shadowOf(page).getNextStartedActivity()));
    }
}
