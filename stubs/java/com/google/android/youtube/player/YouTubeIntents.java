/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeIntents
 * (not served by any registry reachable here): asks the PackageManager about the YouTube app.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public final class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
