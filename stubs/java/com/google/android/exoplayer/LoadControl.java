/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.LoadControl: provides the allocator loads read into.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public interface LoadControl {

    Allocator getAllocator();
}
