/*
 * Stand-in for the support library's android.support.v4.media.session.MediaSessionCompat: a
 * framework MediaSession that also keeps its playback state, metadata and callback.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;

/**
 * The framework session gives the token, flags and active state. Playback state and metadata are
 * kept here and read back by getController(), because the framework's controller does not read
 * back what its session was given under Robolectric. The callback is run by
 * MediaButtonReceiver.handleIntent.
 */
public class MediaSessionCompat {

    public static final int FLAG_HANDLES_MEDIA_BUTTONS = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;

    private final MediaSession mSession;
    private final MediaControllerCompat mController;
    volatile Callback mCallback;
    volatile PlaybackStateCompat mPlaybackState;
    volatile MediaMetadataCompat mMetadata;

    public MediaSessionCompat(Context context, String tag) {
        mSession = new MediaSession(context, tag);
        mController = new MediaControllerCompat(this);
    }

    public void setFlags(int flags) {
        mSession.setFlags(flags);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setActive(boolean active) {
        mSession.setActive(active);
    }

    public void release() {
        mSession.release();
    }

    /**
     * Kept here only, for getController to read back. Unlike the real class, the framework session
     * is never told this state.
     */
    public void setPlaybackState(PlaybackStateCompat state) {
        mPlaybackState = state;
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        mMetadata = metadata;
    }

    public MediaControllerCompat getController() {
        return mController;
    }

    public MediaSession.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public abstract static class Callback {
        public void onPlay() {
        }

        public void onPause() {
        }

        public void onStop() {
        }
    }
}
