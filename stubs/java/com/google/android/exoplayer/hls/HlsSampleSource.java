/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.HlsSampleSource: the chunk source's chunks,
 * read into buffers from the load control's allocator and not decoded.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;
import java.io.InputStream;

public class HlsSampleSource implements SampleSource {

    private final HlsChunkSource chunkSource;
    private final LoadControl loadControl;

    /** Nothing is buffered ahead here, so the buffer size is not used. */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
    }

    @Override
    public InputStream openPart(int index) throws IOException {
        return chunkSource.openChunk(index);
    }

    @Override
    public byte[] newBuffer() {
        return loadControl.getAllocator().allocate();
    }
}
