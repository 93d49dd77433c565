/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer
 * (not served by any registry reachable here): a player's controls and callbacks.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** What handed out the player. */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void pause();

    /** Frees the player; any call on it afterwards throws IllegalStateException. */
    void release();
}
