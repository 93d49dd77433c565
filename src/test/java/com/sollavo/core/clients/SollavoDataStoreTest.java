package com.sollavo.core.clients;

import com.sollavo.TestSupport;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SollavoDataStoreTest {
    /**
     * The store is the app's singleton; the Station rule clears its cached models and listeners
     * before each test.
     */
    private final SollavoDataStore store = SollavoDataStore.getInstance();
    /**
     * Holds models, errors and responses in arrival order.
     */
    private final List<Object> got = new ArrayList<Object>();
    @Rule
    public final TestSupport.Station station = new TestSupport.Station();

    private final DataStore.ModelsListener listener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String notificationName, Object model) {
            got.add(model);
        }

        @Override
        public void onModelFetchFailed(String notificationName, Throwable error) {
            got.add(error);
        }
    };

    private final ModelRequest.ResponseHandler handler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            got.add(model);
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            got.add(error);
        }
    };

    @Test
    public void fetchesPostsOnceThenFromTheCacheAndAgainOnResend() {
        // The posts notification name is the base name followed by the category.
        store.registerListener(listener, "VIDEO_POSTS_NOTIFICATION" + "clips");
        // Nothing is cached yet, so the call returns null and the model arrives later through the
        // listener.
        assertNull(store.getPosts(PostsModel.Type.VIDEOS, "clips", false));
        while (TestSupport.waiting(got.size() < 1)) {
        }
        PostsModel posts = (PostsModel) got.get(0);
        assertEquals("Studio session: Coastline", posts.getPosts().get(0).getTitle());
        // The second call is served from the cache: it returns the same instance.
        assertSame(posts, store.getPosts(PostsModel.Type.VIDEOS, "clips", false));
        // No new entry after 300 ms shows the first fetch notified only once.
        TestSupport.idle(300);
        assertEquals(1, got.size());

        // resend delivers the cached model again without another getPosts call.
        store.resend("VIDEO_POSTS_NOTIFICATION" + "clips");
        while (TestSupport.waiting(got.size() < 2)) {
        }
        assertEquals(posts, got.get(1));
    }

    @Test
    public void liveListenersGetTheShowAndTheSongs() {
        store.registerListeners(listener, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        // The two notifications may arrive in either order, hence the type check on each entry.
        while (TestSupport.waiting(got.size() < 2)) {
        }
        for (Object model : got) {
            if (model instanceof ShowModel) {
                assertEquals("Morning Drive", ((ShowModel) model).getName());
            } else {
                assertEquals("The Pilots", ((PlayingSongsModel) model).getCurrentSong().getArtist());
            }
        }
        store.unregisterListeners(listener, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
    }

    @Test
    public void eventsReachTheServerWithThePlayedShow() throws Exception {
        store.registerListener(listener, "CURRENT_SHOW_NOTIFICATION");
        while (TestSupport.waiting(got.size() < 1)) {
        }
        store.unregisterListener(listener, "CURRENT_SHOW_NOTIFICATION");
        // The events below carry this show, as the checks on their bodies confirm.
        PlaybackDataStore.getInstance().setPlayedShow((ShowModel) got.get(0));

        OnPlayRequest play = new OnPlayRequest();
        play.setHandler(handler);
        play.send();
        while (TestSupport.waiting(got.size() < 2)) {
        }
        assertTrue(((PrerollModel) got.get(1)).getAudioUrl().endsWith("/audio/preroll.wav"));

        // These two requests have no handler; only the server's event log records them.
        new OnEndRequest("stream ended", true).send();
        RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), -2).send();
        TestSupport.idle(500);
        String events = station.server.events().toString();
        // Exactly three events: play, end and volume, none sent twice.
        assertEquals(3, station.server.events().size());
        // (?s) lets . cross line breaks, and [^\]]* requires that no ']' lies between the event's
        // body and the show name.
        assertTrue(events.matches("(?s).*/events/play \\{[^\\]]*Morning Drive.*"));
        assertTrue(events.matches("(?s).*/events/end \\{\"error\":true,\"extra\":\"stream ended\",\"show\":\\{[^\\]]*Morning Drive.*"));
        assertTrue(events.matches("(?s).*/events/volume \\{\"diff\":-2,\"show\":\\{[^\\]]*Morning Drive.*"));
    }

    @Test
    public void failuresReachListenersAndHandlersWithTheServerDown() {
        // The server is stopped before anything is sent, so both the posts fetch and the play
        // request fail.
        station.server.stop();
        store.registerListener(listener, "VIDEO_POSTS_NOTIFICATION" + "clips");
        store.getPosts(PostsModel.Type.VIDEOS, "clips", true);
        OnPlayRequest play = new OnPlayRequest();
        play.setHandler(handler);
        play.send();
        while (TestSupport.waiting(got.size() < 2)) {
        }
        // Checks both entries without assuming which failure came first.
        assertTrue(got.get(0) instanceof Throwable && got.get(1) instanceof Throwable);
    }
}
