package com.sollavo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.stubs.StationServer;
import com.sollavo.v2.activities.HomeActivity;
import com.sollavo.v2.activities.SplashActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the station stand-in where the server_url setting points, clears the app's stores, and
 * waits for work that background threads hand to the main looper.
 */
public class TestSupport {

    /**
     * One service per run, reused by every runStartedServices call until stopServer destroys it.
     */
    private static ServiceController<PlaybackService> service;
    /**
     * Keeps rising across tests, so each start command gets a new id, as from the system.
     */
    private static int startId;

    public static StationServer startServer() throws Exception {
        // Both fields are read off the SollavoDataStore instance; "listeners" is declared on
        // DataStore. Clearing them drops the previous test's listeners and cached models.
        clear(DataStore.class, "listeners");
        clear(SollavoDataStore.class, "models");
        PlaybackDataStore.getInstance().setPlayedShow(null);
        // The server's port is read from server_url, so the app's requests reach this server.
        return new StationServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    /**
     * Ends the playback the test left and waits until no thread runs the app's code, so that no
     * late request (such as the end event of that playback) reaches the next test's server; then
     * stops the server, whatever happened.
     */
    public static void stopServer(StationServer server) {
        try {
            if (service != null) {
                // Destroyed first, so the playback ends before the wait for threads begins.
                service.destroy();
                service = null;
            }
            idle(20);
            // Fails after 10 s when app threads keep running.
            while (waiting(appThreadsRunning())) {
            }
        } finally {
            // In finally, so a timed-out wait still frees the port.
            server.stop();
        }
    }

    /**
     * A stream reader sends nothing to the server and ends only when its player closes it (which
     * Robolectric's MediaPlayer never does) or the server stops: it is not waited for.
     */
    public static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                // A thread with a StreamSource frame anywhere is skipped, even when it also runs
                // other app code.
                if (frame.getClassName().equals("com.sollavo.core.player.StreamerPlayerWrapper$StreamSource")) {
                    app = false;
                    break;
                }
                app |= frame.getClassName().startsWith("com.sollavo.")
                    && !frame.getClassName().startsWith(StationServer.class.getPackage().getName());
            }
            // The test thread is itself in app code (TestSupport is in com.sollavo), so it is left
            // out.
            if (app && thread.getKey() != Thread.currentThread()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the station stand-in before each test, clearing the app's stores, and stops it after. */
    public static class Station extends ExternalResource {
        public StationServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            stopServer(server);
        }
    }

    private static void clear(Class<?> type, String field) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(SollavoDataStore.getInstance())).clear();
    }

    /**
     * Robolectric only records the services the app starts: this runs them, as the system would,
     * and returns the playback service, or null when none was started.
     */
    public static PlaybackService runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Created once, with the first intent. Every intent, that one included, then
                // reaches the same instance as a start command.
                service = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service != null ? service.get() : null;
    }

    /**
     * 0 means no wait is in progress. Static, so only one waiting loop may run at a time.
     */
    private static long deadline;

    /**
     * For waiting loops, `while (waiting(condition not met yet)) { }`: runs the main looper a
     * little while the argument is true, and fails after 10 s of it.
     */
    public static boolean waiting(boolean notYet) {
        long now = System.currentTimeMillis();
        if (!notYet) {
            // Reset on success, so the next loop gets its own 10 s.
            deadline = 0;
            return false;
        }
        if (deadline == 0) {
            deadline = now + 10000;
        } else if (now > deadline) {
            // Reset before failing, so the next test's wait does not start already expired.
            deadline = 0;
            fail("timed out waiting");
        }
        idle(20);
        return true;
    }

    /**
     * Starts the app from its launcher and returns the screen the splash screen opens.
     */
    public static Activity openHome() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric only records the started activity. Its intent then builds HomeActivity.
        while (waiting(shadowOf(splash).peekNextStartedActivity() == null)) {
        }
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The first view of that type in the tree, or null. */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper, then lets background threads work for ms. */
    public static void idle(long ms) {
        // Idling before the sleep runs queued main work. Idling after it runs what background
        // threads posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
