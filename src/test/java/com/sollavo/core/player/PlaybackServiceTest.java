/*
 * Drives the playback service the way the app does: from the home screen's player bar, through
 * PlaybackServiceHelper, through service intents, media-button broadcasts, notification actions,
 * audio focus callbacks and the sleep-timer dialog. Each check reads state from four places: the
 * service, a receiver that records every broadcast playback state, the player bar's button image,
 * and the events the local test server logs. Commands sent with startService only run when
 * TestSupport.runStartedServices() is called. Because of this, each helper calls it after sending,
 * and waits use loops around TestSupport.waiting. The Station rule provides the server, whose
 * logged events are filtered by name in eventsNamed().
 */
package com.sollavo.core.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds every state broadcast in order of arrival, so tests can count repeats (two PLAYING for
     * preroll plus show) or read only the latest.
     */
    private final List<PlaybackService.PlaybackState> states = new ArrayList<PlaybackService.PlaybackState>();
    /**
     * Gives each test the local station server whose logged requests eventsNamed() reads and which
     * one test stops to force failures.
     */
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();
    private Activity home;
    private ImageButton button;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        // Registered before the home screen opens, so that no state broadcast sent while it starts
        // is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        home = TestSupport.openHome();
        button = home.findViewById(R.id.playerBarButton);
    }

    /** Taps the player bar's button once the current show is known, and waits for the live show to play. */
    private void playFromTheBar() {
        TextView title = home.findViewById(R.id.playerBarTitle);
        // The bar's title fills only once the current show has loaded, and tapping before that
        // would have nothing to play.
        while (TestSupport.waiting(title.getText().length() == 0)) {
        }
        button.performClick();
        service = TestSupport.runStartedServices();
        // The wait goes on through the preroll, so it ends only when the live content itself is
        // playing.
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
        }
    }

    /** Plays the show of that JSON as the screens do, and runs the service's commands. */
    private void play(String showJson, String source) throws Exception {
        // Show JSON in the tests writes {server} in place of the local test server's base address,
        // and it is substituted here before parsing.
        PlaybackServiceHelper.play(app, new ShowModel(new JSONObject(showJson.replace("{server}", "http://localhost:18765"))), source);
        service = TestSupport.runStartedServices();
    }

    private void send(Intent intent) {
        // Addresses the intent to the service explicitly, so that only the action and extras set
        // by the caller vary.
        app.startService(intent.setClass(app, PlaybackService.class));
        TestSupport.runStartedServices();
    }

    private void pressMediaButton(int keyCode) {
        // The key event goes out as a broadcast limited to this app's package, so the app's own
        // media-button handling receives it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Delivers the broadcast on the main looper before running whatever service command its
        // receiver started.
        TestSupport.idle(0);
        TestSupport.runStartedServices();
    }

    /** Waits for the foreground notification whose first action has that title. */
    private Notification notification(String action) {
        // Loops until the latest foreground notification's first action carries the wanted title,
        // since the notification is rebuilt after state changes.
        while (TestSupport.waiting(!action.equals(actionTitle(shadowOf(service).getLastForegroundNotification())))) {
        }
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String actionTitle(Notification notification) {
        // Returns null both when no foreground notification exists yet and when it has no actions,
        // so the waiting loop simply keeps polling.
        return notification != null && notification.actions != null ? notification.actions[0].title.toString() : null;
    }

    private int buttonImage() {
        // Reads which drawable resource the button image was created from, so the play/pause icon
        // can be compared by resource id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private List<String> eventsNamed(String name) {
        List<String> named = new ArrayList<String>();
        for (String event : station.server.events()) {
            // Logged events start with the path and a space, so matching "/events/<name> " avoids
            // catching other names that merely begin the same way.
            if (event.startsWith("/events/" + name + " ")) {
                named.add(event);
            }
        }
        return named;
    }

    private PlaybackService.PlaybackState lastState() {
        // Returns null when no state has been broadcast yet.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock by whole seconds, running any delayed work that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theBarPlaysThePrerollThenTheLiveShowWithItsNotification() {
        playFromTheBar();
        // The first play event reported to the server names the live show.
        assertTrue(eventsNamed("play").get(0).contains("Morning Drive"));
        // Exactly two PLAYING broadcasts are expected: one when the preroll starts and one when
        // the live show starts.
        assertEquals(2, Collections.frequency(states, PlaybackService.PlaybackState.PLAYING));
        assertEquals(R.drawable.ic_player_pause, buttonImage());

        // The show's subtitle metadata can reach the notification later than the Pause action, so
        // both conditions are awaited together.
        while (TestSupport.waiting(!"Pause".equals(actionTitle(shadowOf(service).getLastForegroundNotification()))
            || !"The Pilots".equals(String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT))))) {
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Drive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Blue Sky Highway", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withoutExoPlayerTheNativePlayerPlaysThePrerollAndTheStreamerTheLiveStream() throws Exception {
        // Switches the client feature flag off in the shared data store so the service picks its
        // non-ExoPlayer players.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        features.setJSONObject(features.getJSONObject().put("useExoPlayer", false));
        final List<DataSource> sources = new ArrayList<DataSource>();
        // Records every data source handed to the shadowed MediaPlayer, in order, and gives each a
        // duration, so the test knows which player opened what.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                // the preroll lasts 2 s, the stream plays on
                return new ShadowMediaPlayer.MediaInfo(sources.size() == 1 ? 2000 : Integer.MAX_VALUE, 0);
            }
        });
        // os.arch is set to "arm" for this test only, and the finally block restores the saved
        // value so that later tests see the real property.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "arm");
        try {
            TextView title = home.findViewById(R.id.playerBarTitle);
            while (TestSupport.waiting(title.getText().length() == 0)) {
            }
            button.performClick();
            service = TestSupport.runStartedServices();
            while (TestSupport.waiting(!service.isPlaying())) {
            }
            // Advancing two seconds lets the two-second preroll run out, so playback can move on
            // to the live stream.
            idleFor(2);
            while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
            }
            // The preroll is opened by URL, while the live stream reaches the native player
            // through a MediaDataSource rather than a URL.
            assertEquals(Arrays.asList(DataSource.toDataSource("http://localhost:18765/audio/preroll.wav"),
                DataSource.toDataSource((MediaDataSource) null)), sources);
            assertEquals("Morning Drive", notification("Pause").extras.getString(Notification.EXTRA_TITLE));

            pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
            // A stop key is expected to return the service all the way to INITIAL, not to PAUSED.
            assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());

            // an episode plays through the native player, watched for the connection each second
            play("{\"id\":\"ep\",\"name\":\"Episode\",\"streamUrl\":\"{server}/audio/episode1.wav\"}", null);
            while (TestSupport.waiting(!service.isPlaying())) {
            }
            pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
            // Advances one second so the per-second connection check runs once after the stop, and
            // the service must still stay in INITIAL.
            idleFor(1);
            assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void pausesResumesAndStopsFromTheBarTheNotificationAndMediaButtons() throws Exception {
        playFromTheBar();
        // A second tap on the bar while playing pauses playback; the wait then checks that the
        // button now shows the play icon.
        button.performClick();
        TestSupport.runStartedServices();
        while (TestSupport.waiting(buttonImage() != R.drawable.ic_player_play)) {
        }
        // The paused notification offers Play as its first action; firing its PendingIntent
        // resumes playback.
        notification("Play").actions[0].actionIntent.send();
        TestSupport.idle(0);
        TestSupport.runStartedServices();
        // The wait also requires the app's worker threads to be idle, so that the resume has fully
        // finished before the stop is sent.
        while (TestSupport.waiting(!service.isPlaying() || TestSupport.appThreadsRunning())) {
        }

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
        // Stopping is expected to drop the foreground notification, not just change its action.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPausedLiveStreamStopsAfter30Seconds() {
        playFromTheBar();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // After 29 seconds the paused live stream must still be PAUSED; another 3 seconds, at 32
        // in total, must have ended it. This places the cut-off between those two marks.
        TestSupport.idle(29000);
        assertEquals(PlaybackService.PlaybackState.PAUSED, service.getPlaybackState());
        TestSupport.idle(3000);
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
    }

    @Test
    public void setsMutesAndRestoresTheVolumeAndReportsSystemVolumeSteps() {
        playFromTheBar();
        final List<Float> volumes = new ArrayList<Float>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                volumes.add(intent.getFloatExtra(PlaybackService.VOLUME_KEY, -1));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
        // Each volume command is followed by a simulated second so its broadcast goes out before
        // the next command is sent.
        send(new Intent(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0.5f));
        idleFor(1);
        send(new Intent(PlaybackService.ACTION_MUTE));
        idleFor(1);
        send(new Intent(PlaybackService.ACTION_UNMUTE));
        idleFor(1);
        // Only the last three broadcasts are compared, because playback may already have sent
        // volume broadcasts. Muting is expected to give 0.001 rather than 0, and unmuting to
        // restore the previous 0.5.
        assertEquals(Arrays.asList(0.5f, 0.001f, 0.5f), volumes.subList(volumes.size() - 3, volumes.size()));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Raising the system music volume by two steps is expected to produce a volume event whose
        // diff is 2 and which names the playing show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        idleFor(1);
        while (TestSupport.waiting(eventsNamed("volume").isEmpty())) {
        }
        assertTrue(eventsNamed("volume").get(0).matches("/events/volume \\{\"diff\":2,\"show\":\\{.*Morning Drive.*"));
    }

    @Test
    public void followsAudioFocus() {
        playFromTheBar();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking is expected to lower the volume to 0.001 without pausing, and regaining focus to
        // bring it back to full volume, 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.001f, service.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, service.getVolume(), 0);

        // A transient loss pauses playback and a later gain resumes it; a permanent loss stops
        // playback back to INITIAL.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackService.PlaybackState.PAUSED, service.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        while (TestSupport.waiting(!service.isPlaying())) {
        }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
    }

    @Test
    public void aStreamThatCannotOpenFailsAndEndsWithTheError() throws Exception {
        // A live stream whose file the server doesn't have should end with an end event marked as
        // an error, and ERROR as the last state.
        play("{\"id\":\"gone\",\"name\":\"Gone\",\"streamUrl\":\"{server}/audio/missing.wav\",\"live\":true}", null);
        while (TestSupport.waiting(eventsNamed("end").isEmpty())) {
        }
        assertTrue(eventsNamed("end").get(0).contains("\"error\":true"));
        assertEquals(PlaybackService.PlaybackState.ERROR, lastState());
    }

    @Test
    public void aBrokenStreamReconnectsOnceOnWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as connected Wi-Fi, the condition under which the test expects
        // a broken live stream to reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        play("{\"id\":\"fragile\",\"name\":\"Fragile\",\"streamUrl\":\"{server}/live/broken\",\"live\":true}", null);
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
        }
        // The broken stream drops back to LOADING after playing, and the time of that drop is
        // taken as the start of the reconnect.
        while (TestSupport.waiting(service.getPlaybackState() != PlaybackService.PlaybackState.LOADING)) {
        }
        long broke = System.currentTimeMillis();
        while (TestSupport.waiting(!service.isPlaying())) {
        }
        // Playing again no sooner than 2900 ms after the drop shows that the reconnect waits about
        // three seconds before trying.
        assertTrue(System.currentTimeMillis() - broke >= 2900);

        // With the server gone, the next break can't reconnect and ends in ERROR. Staying in ERROR
        // for 3.5 more seconds shows that no further retry follows.
        station.server.stop();
        while (TestSupport.waiting(lastState() != PlaybackService.PlaybackState.ERROR)) {
        }
        TestSupport.idle(3500);
        assertEquals(PlaybackService.PlaybackState.ERROR, lastState());
    }

    @Test
    public void aFailingPrerollGivesWayToTheContent() throws Exception {
        play("{\"id\":\"broken-preroll\",\"name\":\"Episode\",\"streamUrl\":\"{server}/audio/episode1.wav\"}", null);
        // Service commands started while the preroll fails are run on each pass, so the fallback
        // to the content can begin.
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
            TestSupport.runStartedServices();
        }
        // The preroll's failure is expected to broadcast ERROR even though the content then plays.
        assertTrue(states.contains(PlaybackService.PlaybackState.ERROR));
    }

    @Test
    public void aPrerollGivenWithTheShowPlaysBeforeTheContent() throws Exception {
        play("{\"id\":\"ad\",\"name\":\"Episode\",\"streamUrl\":\"{server}/audio/episode1.wav\",\"prerollUrl\":\"{server}/audio/preroll.wav\"}", null);
        while (TestSupport.waiting(!service.isPlaying())) {
        }
        // A prerollUrl carried by the show itself is played first, before the episode.
        assertTrue(service.isPlayingPreroll());
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
        }
    }

    @Test
    public void aPodcastEpisodeIsFollowedByTheNextOfItsSource() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Waits for the "weekly" podcast list to load into the shared data store before choosing
        // its first post.
        while (TestSupport.waiting(store.getPosts(PostsModel.Type.PODCASTS, "weekly", false) == null)) {
        }
        // Passing the list's source name, "weekly", as the third argument lets the service find
        // the episode that comes next from the same source.
        PlaybackServiceHelper.play(app, store.getPosts(PostsModel.Type.PODCASTS, "weekly", false).getPosts().get(0).getShow(), "weekly");
        service = TestSupport.runStartedServices();
        // The played show changing to this episode, followed by a notification titled with it,
        // shows that playback continued into the next episode.
        while (TestSupport.waiting(!"Episode 3: Live from the street".equals(PlaybackDataStore.getInstance().getPlayedShow().getName()))) {
        }
        while (TestSupport.waiting(!"Pause".equals(actionTitle(shadowOf(service).getLastForegroundNotification()))
            || !"Episode 3: Live from the street".equals(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)))) {
        }
    }

    @Test
    public void playsAnHlsPlaylistAndFailsOnAMissingOne() throws Exception {
        // Both shows use streamType 2, which this test uses for HLS playlists. The first should
        // reach content playback and the second, with no playlist on the server, should end in
        // ERROR.
        play("{\"id\":\"hls\",\"name\":\"Playlist\",\"streamUrl\":\"{server}/hls/episodes.m3u8\",\"streamType\":2}", null);
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
        }
        play("{\"id\":\"hls\",\"name\":\"No playlist\",\"streamUrl\":\"{server}/hls/missing.m3u8\",\"streamType\":2}", null);
        while (TestSupport.waiting(lastState() != PlaybackService.PlaybackState.ERROR)) {
        }

        // a player released while its playlist loads ignores the playlist
        ExoPlayerWrapper released = new ExoPlayerWrapper(app);
        released.setDataSource("http://localhost:18765/hls/episodes.m3u8");
        released.prepareAsync();
        released.release();
        // Gives the playlist load time to finish after release; the test passes as long as nothing
        // is thrown while it does.
        TestSupport.idle(500);
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItRunsOut() {
        playFromTheBar();
        shadowOf(home).clickMenuItem(R.id.sleepTimerMenuItem);
        // Cancelling the sleep-timer dialog sets no timer, so playback must survive seven
        // simulated hours.
        ShadowAlertDialog.getLatestDialog().cancel();
        idleFor(7 * 3600);
        assertTrue(service.isPlaying());

        shadowOf(home).clickMenuItem(R.id.sleepTimerMenuItem);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npHours)).setValue(1);
        // With the hour picker at 1, playback must still run at 5399 seconds and must have stopped
        // by 5401, so the timer ends at 5400 seconds, or 90 minutes. The extra 30 minutes come
        // from dialog settings this test does not change.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(5399);
        TestSupport.runStartedServices();
        assertTrue(service.isPlaying());
        idleFor(2);
        TestSupport.runStartedServices();
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
    }
}
