/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.HlsPlaylistParser: reads the uri lines of
 * an M3U8 playlist, resolved against the playlist's own url; tags are skipped.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        }
        URL base = new URL(connectionUrl);
        List<Uri> entries = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // This stub skips tags, unlike ExoPlayer's parser, which reads #EXTINF durations and
            // #EXT-X-STREAM-INF variant formats from them.
            if (!line.isEmpty() && !line.startsWith("#")) {
                entries.add(Uri.parse(new URL(base, line).toString()));
            }
        }
        return new HlsPlaylist(entries);
    }
}
