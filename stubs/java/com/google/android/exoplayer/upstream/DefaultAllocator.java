/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultAllocator: buffers of one size.
 */
package com.google.android.exoplayer.upstream;

/**
 * Unlike ExoPlayer's, allocates fresh each call, pooling nothing.
 */
public class DefaultAllocator implements Allocator {

    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    @Override
    public byte[] allocate() {
        return new byte[individualAllocationSize];
    }
}
