/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.SampleSource: the media a renderer plays,
 * here simply as a sequence of byte streams that are read and not decoded.
 */
package com.google.android.exoplayer;

import java.io.IOException;
import java.io.InputStream;

public interface SampleSource {

    /** Opens the part at the index (0 first), or returns null when there are no more parts. */
    InputStream openPart(int index) throws IOException;

    /** Returns a buffer to read the parts into. */
    byte[] newBuffer();
}
