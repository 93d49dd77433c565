/*
 * Stand-in for the support library's android.support.v4.media.session.PlaybackStateCompat: wraps
 * the framework's PlaybackState.
 */
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public final class PlaybackStateCompat {

    public static final int STATE_NONE = PlaybackState.STATE_NONE;
    public static final int STATE_STOPPED = PlaybackState.STATE_STOPPED;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final int STATE_BUFFERING = PlaybackState.STATE_BUFFERING;
    public static final int STATE_ERROR = PlaybackState.STATE_ERROR;

    public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
    public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;

    /**
     * This stub keeps the whole framework state but reads back only the state through getState,
     * while the support library's class also returns the position, speed and actions.
     */
    private final PlaybackState mState;

    private PlaybackStateCompat(PlaybackState state) {
        mState = state;
    }

    public int getState() {
        return mState.getState();
    }

    public static final class Builder {
        private final PlaybackState.Builder mBuilder = new PlaybackState.Builder();

        public Builder setState(int state, long position, float playbackSpeed) {
            mBuilder.setState(state, position, playbackSpeed);
            return this;
        }

        public Builder setActions(long actions) {
            mBuilder.setActions(actions);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(mBuilder.build());
        }
    }
}
