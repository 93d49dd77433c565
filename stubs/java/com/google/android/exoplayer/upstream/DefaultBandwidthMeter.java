/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultBandwidthMeter: accepted where
 * the app passes it, but nothing here adapts to bandwidth, so it measures nothing.
 */
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
