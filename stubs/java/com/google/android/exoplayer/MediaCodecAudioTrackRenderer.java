/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer: names the source
 * the player reads and keeps the volume; it makes no sound.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    final SampleSource source;
    private volatile float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }

    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
