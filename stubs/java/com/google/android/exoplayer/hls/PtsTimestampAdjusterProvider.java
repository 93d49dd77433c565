/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider: no timestamps
 * are read here, so it adjusts nothing.
 */
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
