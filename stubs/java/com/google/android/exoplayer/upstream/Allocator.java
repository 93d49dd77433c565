/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.Allocator: hands out read buffers.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {

    /** Returns a new buffer for reading media bytes into. */
    byte[] allocate();
}
