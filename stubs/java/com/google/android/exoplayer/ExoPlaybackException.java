/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlaybackException: wraps the cause of a failure.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
