/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.extractor.ExtractorSampleSource: the single
 * stream at a uri, read whole and not decoded.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;
    private final Allocator allocator;

    /** Nothing is buffered ahead here, so the requested buffer size is not used. */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
    }

    @Override
    public InputStream openPart(int index) throws IOException {
        return index == 0 ? dataSource.open(uri) : null;
    }

    @Override
    public byte[] newBuffer() {
        return allocator.allocate();
    }
}
