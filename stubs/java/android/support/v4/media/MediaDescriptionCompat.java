/*
 * Stand-in for the support library's android.support.v4.media.MediaDescriptionCompat: wraps the
 * framework's MediaDescription.
 */
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaDescription;

/**
 * Delegates only four getters to a framework MediaDescription; the library class offers more
 * fields.
 */
public final class MediaDescriptionCompat {

    private final MediaDescription mDescription;

    MediaDescriptionCompat(MediaDescription description) {
        mDescription = description;
    }

    public CharSequence getTitle() {
        return mDescription.getTitle();
    }

    public CharSequence getSubtitle() {
        return mDescription.getSubtitle();
    }

    public CharSequence getDescription() {
        return mDescription.getDescription();
    }

    public Bitmap getIconBitmap() {
        return mDescription.getIconBitmap();
    }
}
