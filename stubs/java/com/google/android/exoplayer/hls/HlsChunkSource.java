/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.HlsChunkSource: opens the playlist's
 * entries in order through its data source; nothing adapts, so only the playlist and data source count.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;

public class HlsChunkSource {

    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private final DataSource dataSource;
    private final HlsPlaylist playlist;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlist = playlist;
    }

    InputStream openChunk(int index) throws IOException {
        return index < playlist.entries.size() ? dataSource.open(playlist.entries.get(index)) : null;
    }
}
