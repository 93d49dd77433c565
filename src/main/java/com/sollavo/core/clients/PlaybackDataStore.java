/*
 * Holds the show last set as played in one process-wide instance, and reads the cellular
 * auto-reconnect setting from the preferences store named "playback".
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.PreferencesHelper;

/**
 * What the player plays, and the user's playback settings.
 */
public class PlaybackDataStore {
    private static final PlaybackDataStore sInstance = new PlaybackDataStore();
    private static final String AUTO_RECONNECT_CELLULAR_KEY = "auto_reconnect_cellular";

    private ShowModel playedShow;

    public static PlaybackDataStore getInstance() {
        return sInstance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        playedShow = show;
    }

    public boolean isPlayedShowLive() {
        // No played show counts as not live, so callers need no null check.
        return playedShow != null && playedShow.isLive();
    }

    /**
     * Off unless the user turned it on.
     */
    public boolean shouldAutoReconnectOverCellular() {
        return PreferencesHelper.getPreferences("playback").getBoolean(AUTO_RECONNECT_CELLULAR_KEY, false);
    }
}
