/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.DefaultLoadControl: a holder of the allocator.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    private final Allocator allocator;

    public DefaultLoadControl(Allocator allocator) {
        this.allocator = allocator;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }
}
