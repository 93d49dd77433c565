/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecSelector: nothing is decoded here,
 * so only the default selector exists.
 */
package com.google.android.exoplayer;

public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
