package com.sollavo.core.player;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.TestSupport;
import com.sollavo.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<PlaybackService.PlaybackState> states = new ArrayList<PlaybackService.PlaybackState>();
    private StationServer server;
    private Activity home;
    private ImageButton button;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        home = TestSupport.openHome();
        button = (ImageButton) home.findViewById(R.id.playerBarButton);
        TextView title = (TextView) home.findViewById(R.id.playerBarTitle);
        while (TestSupport.waiting(title.getText().length() == 0)) {
        }
        button.performClick();
        service = TestSupport.runStartedServices();
        while (TestSupport.waiting(!service.isPlaying() || service.isPlayingPreroll())) {
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the foreground notification whose first action has that title. */
    private Notification notification(String action) {
        while (TestSupport.waiting(!action.equals(actionTitle(shadowOf(service).getLastForegroundNotification())))) {
        }
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String actionTitle(Notification notification) {
        return notification != null && notification.actions != null ? notification.actions[0].title.toString() : null;
    }

    private int buttonImage() {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBarPlaysThePrerollThenTheLiveShowWithItsNotification() {
        assertTrue(server.events().get(0).startsWith("/events/play"));
        assertEquals(2, Collections.frequency(states, PlaybackService.PlaybackState.PLAYING));
        assertEquals(R.drawable.ic_player_pause, buttonImage());

        Notification notification = notification("Pause");
        while (TestSupport.waiting(!"The Pilots".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))))) {
            notification = notification("Pause");
        }
        assertEquals("Morning Drive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Blue Sky Highway", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("The Pilots", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void pausesResumesAndStopsFromTheBarTheNotificationAndMediaButtons() throws Exception {
        button.performClick();
        TestSupport.runStartedServices();
        while (TestSupport.waiting(buttonImage() != R.drawable.ic_player_play)) {
        }
        notification("Play").actions[0].actionIntent.send();
        TestSupport.idle(0);
        TestSupport.runStartedServices();
        while (TestSupport.waiting(!service.isPlaying())) {
        }

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        TestSupport.idle(0);
        TestSupport.runStartedServices();
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPausedLiveStreamStopsAfter30Seconds() {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        TestSupport.idle(0);
        TestSupport.runStartedServices();
        TestSupport.idle(29000);
        assertEquals(PlaybackService.PlaybackState.PAUSED, service.getPlaybackState());
        TestSupport.idle(1500);
        assertEquals(PlaybackService.PlaybackState.INITIAL, service.getPlaybackState());
    }
}
