/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubeInitializationResult (not served by any registry
 * reachable here). The stand-in player never fails to initialize, so it has no values.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
