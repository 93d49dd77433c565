/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubePlayerFragment (not served by any registry reachable
 * here): only named as a type, so it holds nothing.
 */
package com.google.android.youtube.player;

public class YouTubePlayerFragment extends android.app.Fragment {
}
