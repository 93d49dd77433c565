/*
 * Stand-in for the support library's android.support.v4.media.session.MediaButtonReceiver: hands
 * media-button broadcasts to the app's service and media-button key events to a session callback.
 */
package android.support.v4.media.session;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.KeyEvent;

import java.util.List;

public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Starts the app's one service with an ACTION_MEDIA_BUTTON intent filter, passing it the
     * received intent. Throws IllegalStateException unless exactly one such service is declared.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(Intent.ACTION_MEDIA_BUTTON);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.size() != 1) {
            throw new IllegalStateException("Expected one service handling " + Intent.ACTION_MEDIA_BUTTON
                    + " in " + context.getPackageName() + ", found " + services.size());
        }
        ServiceInfo service = services.get(0).serviceInfo;
        intent.setComponent(new ComponentName(service.packageName, service.name));
        context.startService(intent);
    }

    /**
     * Runs the session's callback for the intent's key-down event: play, pause and stop keys call
     * onPlay, onPause and onStop; play-pause and the headset hook call onPause while the session
     * state is playing and onPlay otherwise. Anything else is ignored.
     */
    public static void handleIntent(MediaSessionCompat session, Intent intent) {
        if (session == null || intent == null) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        MediaSessionCompat.Callback callback = session.mCallback;
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || callback == null) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                callback.onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                callback.onPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                callback.onStop();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                PlaybackStateCompat state = session.getController().getPlaybackState();
                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    callback.onPause();
                } else {
                    callback.onPlay();
                }
                break;
            default:
                break;
        }
    }
}
