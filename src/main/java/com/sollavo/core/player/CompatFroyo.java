/*
 * Keeps one shared audio focus listener for music-stream focus requests and forwards each focus
 * change to the running PlaybackService, dropping the change when no service exists.
 * createAudioFocus has to run before the request and abandon calls, which pass whichever listener
 * it last stored.
 */
package com.sollavo.core.player;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CompatFroyo implements AudioManager.OnAudioFocusChangeListener {
    private static CompatFroyo sAudioFocus;

    public static void createAudioFocus() {
        sAudioFocus = new CompatFroyo();
    }

    public static void requestAudioFocus(AudioManager audioManager) {
        audioManager.requestAudioFocus(sAudioFocus, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        audioManager.abandonAudioFocus(sAudioFocus);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            playbackService.onAudioFocusChange(focusChange);
        }
    }
}
