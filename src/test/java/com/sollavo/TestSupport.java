package com.sollavo;

import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.stubs.StationServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the station stand-in where the server_url setting points, clears the app's stores, and
 * waits for work that background threads hand to the main looper.
 */
public class TestSupport {

    public static StationServer startServer() throws Exception {
        clear(DataStore.class, "listeners");
        clear(SollavoDataStore.class, "models");
        PlaybackDataStore.getInstance().setPlayedShow(null);
        return new StationServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(SollavoDataStore.getInstance())).clear();
    }

    /** Runs the main looper until the collection holds count items, for up to 10 s. */
    public static void waitFor(Collection<?> items, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (items.size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + count + " items, have " + items);
            }
            idle(20);
        }
    }

    /** Runs the main looper, then lets background threads work for ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
