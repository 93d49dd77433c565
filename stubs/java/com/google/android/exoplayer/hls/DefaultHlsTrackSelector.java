/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.DefaultHlsTrackSelector: there is no choice
 * of variants here, so it selects nothing.
 */
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
