/*
 * Stand-in for the support library's android.support.v4.media.session.MediaControllerCompat:
 * reads back the playback state and metadata last given to its session.
 */
package android.support.v4.media.session;

import android.support.v4.media.MediaMetadataCompat;

public final class MediaControllerCompat {

    private final MediaSessionCompat mSession;

    MediaControllerCompat(MediaSessionCompat session) {
        mSession = session;
    }

    public PlaybackStateCompat getPlaybackState() {
        return mSession.mPlaybackState;
    }

    public MediaMetadataCompat getMetadata() {
        return mSession.mMetadata;
    }
}
