/*
 * Robolectric tests for the home screen, each run against the station server that the Station rule
 * provides. Most tests open the screen through TestSupport.openHome. The static helpers find the
 * hero by its class, read TextView texts and unwrap the share chooser's text. They also wait until
 * twelve tiles are loaded, so the click tests can address rows by position. Tests that change the
 * default locale or stop the server restore or replace it themselves.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.stubs.StationServer;
import com.sollavo.v2.view.HeroView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The field is public and its server field can be reassigned, which the fetch-failure test
     * uses to bring up a fresh server after stopping the first.
     */
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();

    private static HeroView hero(Activity home) {
        return (HeroView) TestSupport.find(home.getWindow().getDecorView(), HeroView.class);
    }

    /**
     * Throws ClassCastException when the id belongs to a view that is not a TextView, and
     * NullPointerException when no view under the given view has it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the hero's share button and returns the text it shares. */
    private static String shared(Activity home) {
        // Clicking the view with id hero_like_view starts the share chooser, whatever its name
        // says.
        hero(home).findViewById(R.id.hero_like_view).performClick();
        // getNextStartedActivity removes the intent it returns, so each call to shared() uses up
        // one started activity.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser only wraps the real share intent in EXTRA_INTENT, so the text has to be read
        // from the inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The home page with its tiles loaded. */
    private static ListView tiles(Activity home) {
        ListView list = home.findViewById(R.id.homeTiles);
        // The loop body is empty, so TestSupport.waiting does all the waiting between checks.
        // Later clicks at positions up to 10 need those rows to be present.
        while (TestSupport.waiting(list.getCount() < 12)) {
        }
        return list;
    }

    @Test
    public void theHeroShowsTheLiveSongOrElseTheShowAndSharesIt() {
        // The cast is needed because openHome returns a plain Activity, while refreshPage exists
        // only on HomeActivity.
        HomeActivity home = (HomeActivity) TestSupport.openHome();
        HeroView hero = hero(home);
        // Picasso hands its results over after a delay, which passes on Robolectric's clock only.
        while (TestSupport.waiting(!"Blue Sky Highway".equals(text(hero, R.id.hero_title)) || hero.getImageView().getBackground() == null)) {
            // Advances the main looper's clock by 50 ms on each pass until both the title and the
            // image have arrived.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("The Pilots", text(hero, R.id.hero_subtitle));
        // For a song, the shared text joins title and subtitle with " - ": "Blue Sky Highway" and
        // "The Pilots" give "Blue Sky Highway - The Pilots".
        assertEquals("Blue Sky Highway - The Pilots", shared(home));

        // Passing the current show switches the hero from the live song to the show, as the next
        // assertions check.
        home.refreshPage(SollavoDataStore.getInstance().getCurrentShow(), null, false);
        assertEquals("Morning Drive", text(hero, R.id.hero_title));
        assertEquals("Wake up with the station's breakfast team", text(hero, R.id.hero_subtitle));
        // For a show, only the title is shared and the subtitle is left out.
        assertEquals("Morning Drive", shared(home));
    }

    @Test
    public void inAnRtlLocaleTheHeroIsMirrored() {
        Locale locale = Locale.getDefault();
        // The locale must be set before the home screen is built, so that its views are laid out
        // right to left.
        Locale.setDefault(new Locale("iw"));
        try {
            TextView title = hero(TestSupport.openHome()).findViewById(R.id.hero_title);
            // The mask keeps only the horizontal bits: a gravity of RIGHT combined with
            // CENTER_VERTICAL still compares equal to RIGHT.
            assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        } finally {
            // Restores the default locale even when the assertion fails, because the default is
            // shared by every later test in this JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPodcastTilePlaysItsEpisodesThroughItsSource() {
        ListView list = tiles(TestSupport.openHome());
        // Asks the adapter for a fresh row rather than reading the list's children, so the check
        // does not depend on which rows are laid out.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("The weekly podcast", text(row, android.R.id.text1));
        assertEquals("Episode 1: The first week", text(row, android.R.id.text2));

        shadowOf(list).performItemClick(2);
        // peek leaves the service intent queued, so the runStartedServices call below can still
        // run it.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("weekly", play.getStringExtra(PlaybackService.SOURCE_KEY));
        TestSupport.runStartedServices();
        // Passes only once playback has reached "Episode 2: Guests", which is not the episode the
        // row shows as its subtitle.
        while (TestSupport.waiting(!"Episode 2: Guests".equals(PlaybackDataStore.getInstance().getPlayedShow().getName()))) {
        }
    }

    @Test
    public void aPageTileOpensThePage() {
        Activity home = TestSupport.openHome();
        shadowOf(tiles(home)).performItemClick(3);
        assertEquals("com.sollavo.v2.activities.VideosActivityOld", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaunchAppTileOpensItsAppOrElseItsPageOnTheWeb() {
        Activity home = TestSupport.openHome();
        ListView list = tiles(home);
        shadowOf(list).performItemClick(10);
        // No app matches the tile yet, so the tile falls back to opening WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ComponentName app = new ComponentName("com.example.partner", "com.example.partner.Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a MAIN/LAUNCHER filter for this component makes the package manager resolve
        // a launch intent for com.example.partner.
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(app, launcher);
        shadowOf(list).performItemClick(10);
        assertEquals(app, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void aFailedTilesFetchShowsTheErrorAndRetryFetchesAgain() throws Exception {
        // The server is stopped before the activity is built, so the very first tiles fetch fails.
        station.server.stop();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View error = home.findViewById(R.id.errorContainer);
        while (TestSupport.waiting(error.getVisibility() != View.VISIBLE)) {
        }
        assertEquals(home.getString(R.string.connection_error_message), text(home.getWindow().getDecorView(), R.id.errorText));

        // The new server must listen on the port in server_url, because that is where the app
        // sends its requests. If the URL has no port, getPort gives -1.
        station.server = new StationServer(URI.create(home.getString(R.string.server_url)).getPort());
        home.findViewById(R.id.errorRetryButton).performClick();
        // Seeing twelve tiles loaded is what proves that the retry fetched again.
        tiles(home);
        assertEquals(View.GONE, error.getVisibility());
    }
}
