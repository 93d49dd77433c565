/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.HlsPlaylist: the playlist's entries
 * (segments, or a master playlist's variants) as absolute uris.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import java.util.List;

public class HlsPlaylist {

    final List<Uri> entries;

    HlsPlaylist(List<Uri> entries) {
        this.entries = entries;
    }
}
