/*
 * Stand-in for the support library's android.support.v7.app.NotificationCompat: its Builder,
 * Action and MediaStyle are the framework's Notification classes.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.session.MediaSession;

public class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class Action extends Notification.Action {
        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }

    /**
     * The framework's media notification (API 21 and up) has no cancel button, so
     * setShowCancelButton and setCancelButtonIntent change nothing.
     */
    public static class MediaStyle extends Notification.MediaStyle {

        @Override
        public MediaStyle setMediaSession(MediaSession.Token token) {
            super.setMediaSession(token);
            return this;
        }

        public MediaStyle setShowCancelButton(boolean show) {
            return this;
        }

        public MediaStyle setCancelButtonIntent(PendingIntent intent) {
            return this;
        }
    }
}
