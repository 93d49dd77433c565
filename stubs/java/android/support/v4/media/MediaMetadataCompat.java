/*
 * Stand-in for the support library's android.support.v4.media.MediaMetadataCompat: wraps the
 * framework's MediaMetadata.
 */
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

/**
 * Wraps a framework MediaMetadata and delegates to it, so key checks and description building
 * follow the framework; the library's other keys, putString and putRating are absent.
 */
public final class MediaMetadataCompat {

    public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;
    public static final String METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART;
    public static final String METADATA_KEY_DISPLAY_TITLE = MediaMetadata.METADATA_KEY_DISPLAY_TITLE;
    public static final String METADATA_KEY_DISPLAY_SUBTITLE = MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE;
    public static final String METADATA_KEY_DISPLAY_DESCRIPTION = MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION;

    private final MediaMetadata mMetadata;

    private MediaMetadataCompat(MediaMetadata metadata) {
        mMetadata = metadata;
    }

    /**
     * The framework's description: the display title, subtitle and description, with the album
     * art as its icon bitmap.
     */
    public MediaDescriptionCompat getDescription() {
        return new MediaDescriptionCompat(mMetadata.getDescription());
    }

    public static final class Builder {
        private final MediaMetadata.Builder mBuilder = new MediaMetadata.Builder();

        public Builder putText(String key, CharSequence value) {
            mBuilder.putText(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            mBuilder.putLong(key, value);
            return this;
        }

        public Builder putBitmap(String key, Bitmap value) {
            mBuilder.putBitmap(key, value);
            return this;
        }

        public MediaMetadataCompat build() {
            return new MediaMetadataCompat(mBuilder.build());
        }
    }
}
