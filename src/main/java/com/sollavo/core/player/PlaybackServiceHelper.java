package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;

/**
 * The screens' way to command PlaybackService.
 */
public class PlaybackServiceHelper {

    /**
     * Records the show as the played one and asks the service to play its stream, live shows as
     * continuous streams, with the show's preroll and the source its episodes come from.
     */
    public static void play(Context context, ShowModel show, String source) {
        // Recorded before the intent is sent, so the played show is set by the time the service
        // handles it.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        Intent intent = newIntent(context, PlaybackService.ACTION_PLAY)
            .putExtra(PlaybackService.STREAM_URL_KEY, show.getStreamUrl())
            .putExtra(PlaybackService.STREAM_TYPE_KEY, show.getStreamType().value)
            .putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, show.isLive())
            .putExtra(PlaybackService.SOURCE_KEY, source);
        // Preroll extras are sent only when the show has a preroll URL, so the service can tell a
        // missing preroll by the absent keys.
        if (show.getPrerollUrl() != null) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, show.getPrerollUrl())
                .putExtra(PlaybackService.PREROLL_TYPE_KEY, show.getPrerollUrlType().value);
        }
        context.startService(intent);
    }

    public static void pause(Context context) {
        // Each command is an intent, and startService starts the service if it is not running.
        context.startService(newIntent(context, PlaybackService.ACTION_PAUSE));
    }

    public static void resume(Context context) {
        context.startService(newIntent(context, PlaybackService.ACTION_RESUME));
    }

    public static void stop(Context context) {
        context.startService(newIntent(context, PlaybackService.ACTION_STOP));
    }

    /**
     * Sets the running service's forced-stop flag, then stops it.
     */
    public static void stop(Context context, boolean forced) {
        // With no running service the flag is not set, but the stop intent is still sent.
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setForcedStop(forced);
        }
        stop(context);
    }

    private static Intent newIntent(Context context, String action) {
        return new Intent(context, PlaybackService.class).setAction(action);
    }
}
