/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSource: opens the bytes a Uri names.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    /** Opens the data at the uri; the caller closes the stream. */
    InputStream open(Uri uri) throws IOException;
}
