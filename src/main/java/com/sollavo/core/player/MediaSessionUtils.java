/*
 * Connects a playback service to an Android media session and its media-style notification. The
 * service reports lifecycle and player-state changes, which set the session's active flag and
 * playback state; for a live show it also subscribes to show and now-playing updates. Each state
 * or model change starts a background thread that builds session metadata from the played show,
 * the latest live song and artwork loaded with Picasso, then posts a foreground notification from
 * that metadata. Transport commands from the session come back through a callback that drives the
 * service. mIsStopped is set by onStop and cleared by onPlay, and stops a late background update
 * from posting the notification again after a stop.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.HomeActivity;
import com.bralevio.v2.rc.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;

public class MediaSessionUtils implements DataStore.ModelsListener {

    private static final String TAG = "MediaSessionUtils";

    /**
     * Id passed to startForeground on every publish, so each update replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 9;

    /**
     * Tag attached to the artwork request in manageMetadata; onStop cancels every pending request
     * that carries it.
     */
    public static final String MEDIA_PICASSO_TAG = "media_session_picasso_tag";

    /**
     * Owning service, set to null in onDestroy; most uses check for null and fall back to the
     * application context.
     */
    private PlaybackService mPlaybackService;
    /**
     * Created in the constructor; publishNotification builds a new one if this is null.
     */
    private MediaSessionCompat mMediaSession;

    /**
     * Latest show pushed by the data store listener; manageMetadata uses it only while the played
     * show is live.
     */
    private ShowModel mCurrentShow;
    private SongModel mCurrentSong;
    /**
     * Live flag from the latest PlayingSongsModel; song details are shown only while it is true.
     */
    private boolean mIsSongLive;
    /**
     * Checked by publishNotification under the object lock; false until onStop runs.
     */
    private boolean mIsStopped;

    /**
     * The flags let the session receive media buttons and transport controls, and MediaCallback
     * forwards those commands to the service.
     */
    public MediaSessionUtils(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        mMediaSession = new MediaSessionCompat(playbackService, "MediaSessionUtils");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaCallback());
    }

    /**
     * Hands a media-button intent delivered to the service to the session, which dispatches its
     * key event to MediaCallback.
     */
    public void onServiceHandleIntent(Intent intent) {
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    /**
     * Clears the stop flag first, so notifications from later updates are no longer blocked. Only
     * a live show subscribes to show and song updates; otherwise mIsSongLive is reset so
     * manageMetadata falls back to the show's description and image.
     */
    public void onPlay() {
        Log.d(TAG, "onPlay");
        Log.e(TAG, "mIsStopped = false");
        mIsStopped = false;

        // If setActive throws, the listener registration below is skipped and the exception is
        // only logged.
        try {
            mMediaSession.setActive(true);
            ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
            if (showModel != null && showModel.isLive()) {
                SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
            } else {
                mIsSongLive = false;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates the session and stops listening for updates, but leaves mIsStopped unchanged, so
     * a later state update can still publish the paused notification.
     */
    public void onPause() {
        Log.d(TAG, "onPause");

        try {
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with publishNotification, so a publish already running on a background thread
     * finishes before the flag changes. After this, publishNotification posts nothing until onPlay
     * runs again.
     */
    public synchronized void onStop() {
        Log.d(TAG, "onStop");
        Log.e(TAG, "mIsStopped = true");
        mIsStopped = true;
        try {
            // true also removes the notification, not just the foreground status.
            mPlaybackService.stopForeground(true);
            mMediaSession.setActive(false);
            // Drops artwork loads still in flight, so they cannot set metadata after the stop.
            Picasso.with(mPlaybackService).cancelTag(MEDIA_PICASSO_TAG);
            SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the session and clears the service and models; later callbacks then use the
     * null-service fallbacks.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mMediaSession.release();
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
    }

    /**
     * Turns a player state into a PlaybackStateCompat. A null state counts as STOPPED, and any
     * state not listed keeps STATE_NONE with no actions. Only the opposite toggle is offered:
     * STARTED gives STATE_PLAYING with ACTION_PAUSE, PAUSED gives STATE_PAUSED with ACTION_PLAY.
     * ERROR, STOPPED and PREPARING carry no actions.
     */
    public void onStateChanged(PlayerWrapper.State state) {
        Log.d(TAG, "onStateChanged: " + state);
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }
        long position;
        if (mPlaybackService != null) {
            // A negative position from the service is reported as 0.
            position = Math.max(mPlaybackService.getPosition(), 0);
        } else {
            position = 0;
        }
        int playerState = PlaybackStateCompat.STATE_NONE;
        long playbackActions = 0;
        switch (state) {
            case PAUSED:
                playerState = PlaybackStateCompat.STATE_PAUSED;
                playbackActions = PlaybackStateCompat.ACTION_PLAY;
                break;

            case STARTED:
                playerState = PlaybackStateCompat.STATE_PLAYING;
                playbackActions = PlaybackStateCompat.ACTION_PAUSE;
                break;

            case ERROR:
                playerState = PlaybackStateCompat.STATE_ERROR;
                break;

            case STOPPED:
                playerState = PlaybackStateCompat.STATE_STOPPED;
                break;

            case PREPARING:
                playerState = PlaybackStateCompat.STATE_BUFFERING;
                break;
        }

        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setState(playerState, position, 1.0F)
                .setActions(playbackActions)
                .build();

        // Must be set before handleNotification, because manageMetadata and publishNotification
        // read the state back through the session controller.
        mMediaSession.setPlaybackState(playbackStateCompat);

        // A stop tears everything down instead of publishing, so no notification is posted for
        // STOPPED.
        if (playerState == PlaybackStateCompat.STATE_STOPPED) {
            onStop();
        } else {
            handleNotification();
        }
    }

    /**
     * One listener serves both subscriptions, and the model type picks the branch. A
     * PlayingSongsModel replaces both the song and its live flag. Any other model changes nothing
     * but still triggers a refresh.
     */
    @Override
    public void onModelFetched(String notificationName, Object model) {
        if (model instanceof ShowModel) {
            mCurrentShow = (ShowModel) model;

        } else if (model instanceof PlayingSongsModel) {
            mCurrentSong = ((PlayingSongsModel) model).getCurrentSong();
            mIsSongLive = ((PlayingSongsModel) model).getIsLive();
        }

        handleNotification();
    }

    /**
     * Failures are ignored, so the last fetched show and song stay in use.
     */
    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }

    /**
     * Returns false only when no show is being played, which makes handleNotification skip
     * publishing. Otherwise it returns true, even when the artwork fails and no new metadata is
     * set.
     */
    private boolean manageMetadata() {
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        String artistName, title = null;
        final MediaMetadataCompat.Builder builder;
        String imageUrl = null;

        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
        // A pushed show replaces the played one only while the played show is live.
        if (mCurrentShow != null && currentShow != null && currentShow.isLive()) {
            currentShow = mCurrentShow;
        }
        if (currentShow == null) {
            return false;
        }

        title = currentShow.getName();

        // While buffering, the description line shows the localized buffering text, or is empty if
        // the service is gone. Otherwise it stays null, so a live song's artist can fill it.
        if (mMediaSession.getController().getPlaybackState() != null
                && mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
            if (mPlaybackService != null) {
                artistName = LocaleUtils.getInstance().getString(
                        mPlaybackService, R.string.buffering);
            } else {
                artistName = "";
            }
        } else {
            artistName = null;
        }

        String songTitle = null;
        // Song details apply only for a live show with a current song flagged live. For example, a
        // live show with a live song gives song title as subtitle and artist as description,
        // unless buffering. Any other case uses the show's description and image.
        if (currentShow.isLive() && mCurrentSong != null && mIsSongLive) {
            songTitle = mCurrentSong.getTitle();
            if (artistName == null) {
                if (mCurrentSong != null) {
                    artistName = mCurrentSong.getArtist();
                } else {
                    artistName = "";
                }
            }
            imageUrl = mCurrentSong.getImageUrl();
        } else {
            songTitle = currentShow.getDescription();
            imageUrl = currentShow.getImageUrl();
        }
        builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, songTitle);
        if (artistName != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, artistName);
        }

        // Duration is added only for non-live shows and only when the service reports a positive
        // value.
        if (!currentShow.isLive()) {
            int duration = 0;
            if (mPlaybackService != null) {
                duration = mPlaybackService.getDuration();
            }
            if (duration > 0) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }
        }

        // Metadata reaches the session only from these callbacks, once artwork is settled. If
        // neither callback succeeds, the session keeps its previous metadata.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    try {
                        // The immutable copy is what goes into the metadata.
                        Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
                        if (!bitmapCopy.isRecycled()) {
                            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmapCopy);
                            mMediaSession.setMetadata(builder.build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                // Picasso passes the error drawable here, the station logo set on the request
                // below, and it is used as album art. A null drawable leaves metadata unchanged,
                // and a drawable that is not a BitmapDrawable fails the cast, which is caught.
                if (drawable != null) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (!bitmap.isRecycled()) {
                            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                            mMediaSession.setMetadata(builder.build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        // Both memory policies skip reading and writing the memory cache, so each refresh loads
        // the image again.
        RequestCreator requestCreator = Picasso.with(mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext())
                .load(imageUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .error(stationInfo.getLogoResourceId())
                .tag(MEDIA_PICASSO_TAG);
        // Picasso's synchronous get() must not run on the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // On the main thread the load is asynchronous, so publishNotification may run before
            // this artwork's metadata is set.
            requestCreator.into(target);
        } else {
            // On the worker thread from handleNotification, get blocks, so metadata is set before
            // this method returns and publishNotification reads it.
            try {
                Bitmap bitmap = requestCreator.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // This mutable copy is copied again, as immutable, inside onBitmapLoaded.
                    target.onBitmapLoaded(bitmap.copy(bitmap.getConfig(), true), Picasso.LoadedFrom.MEMORY);
                } else {
                    // A null drawable makes onBitmapFailed do nothing, so the session keeps the
                    // older metadata.
                    target.onBitmapFailed(null);
                }
            } catch (IOException | OutOfMemoryError | NullPointerException e) {
                e.printStackTrace();
                target.onBitmapFailed(null);
            }
        }
        return true;
    }

    /**
     * Each call starts a new thread, so metadata building and publishing both run off the caller's
     * thread. Overlapping calls can run together, and only the publishing step is serialized, by
     * its lock.
     */
    public void handleNotification() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (manageMetadata()) {
                    publishNotification();
                }
            }
        }).start();
    }

    /**
     * Builds the notification from metadata read back from the session controller, so it shows
     * whatever setMetadata last stored, not necessarily the latest build. It returns early when
     * stopped or when no metadata exists yet.
     */
    private synchronized void publishNotification() {
        Log.d(TAG, "publishNotification()");
        Logger.logE("ERROR: Publish notification. Is player stopped - " + mIsStopped);
        if (!mIsStopped) {
            if (mMediaSession == null) {
                if (mPlaybackService != null) {
                    mMediaSession = new MediaSessionCompat(mPlaybackService, "MediaSessionUtils");
                } else {
                    mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), "MediaSessionUtils");
                }
                mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setCallback(new MediaCallback());

            }
            final MediaControllerCompat controller = mMediaSession.getController();
            MediaMetadataCompat mediaMetadata = controller.getMetadata();
            if (mediaMetadata == null) {
                return;
            }

            MediaDescriptionCompat description = mediaMetadata.getDescription();

            // The description maps the display title (show name), subtitle (song title or show
            // description) and description (artist or buffering text) into the notification text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mPlaybackService);
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            Bitmap albumImage = description.getIconBitmap();
            if (albumImage != null && !albumImage.isRecycled()) {
                Bitmap albumImageCopy;
                try {
                    // The large icon gets its own immutable copy of the session artwork.
                    albumImageCopy = albumImage.copy(albumImage.getConfig(), false);
                    builder.setLargeIcon(albumImageCopy);
                } catch (IllegalStateException | OutOfMemoryError | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // Tapping the notification opens HomeActivity with CLEAR_TOP. Request code 0 makes
            // every publish reuse the same PendingIntent.
            Intent intent = new Intent(SollavoApplication.getAppContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendIntent = PendingIntent.getActivity(SollavoApplication.getAppContext(), 0, intent, 0);
            boolean isPlaying = false;

            if (mPlaybackService != null) {
                try {
                    // If the service fails to report, the notification is built as not playing.
                    isPlaying = mPlaybackService.isPlaying();
                } catch (Exception e) {
                    e.printStackTrace();
                    isPlaying = false;
                }
            }

            // The cancel button, shown only when not playing, sends a STOP media key.
            NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle()
                    .setMediaSession(mMediaSession.getSessionToken())
                    .setShowCancelButton(!isPlaying)
                    .setCancelButtonIntent(createActionIntent(KeyEvent.KEYCODE_MEDIA_STOP));


            if (controller.getPlaybackState() != null) {
                int currentState = controller.getPlaybackState().getState();

                // The play/pause button is added only in settled states and when the client
                // enables full notifications. It is the only action, so compact view index 0 shows
                // it.
                if ((currentState != PlaybackStateCompat.STATE_BUFFERING) &&
                        (currentState != PlaybackStateCompat.STATE_NONE)) {
                    if (SollavoDataStore.getInstance().getClientFeatures().isNotificationFull()) {
                        try {

                            NotificationCompat.Action action;
                            // play/pause action
                            if (isPlaying) {
                                String pauseLabel = LocaleUtils.getInstance().getString(mPlaybackService, R.string.pause);
                                action = new NotificationCompat.Action(R.drawable.ic_player_pause, pauseLabel,
                                        createActionIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
                            } else {
                                String playLabel = LocaleUtils.getInstance().getString(mPlaybackService, R.string.play);
                                action = new NotificationCompat.Action(R.drawable.ic_player_play, playLabel,
                                        createActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
                            }
                            builder.addAction(action);

                            style.setShowActionsInCompactView(0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Context context;
                // This context is only for resolving the accent color, so a missing service falls
                // back to the application context.
                if (mPlaybackService != null) {
                    context = mPlaybackService;
                } else {
                    context = SollavoApplication.getAppContext();
                }

                builder.setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendIntent)
                        .setStyle(style)
                        .setColor(ContextCompat.getColor(context, R.color.accentDark));
                try {
                    // Posts or updates the notification and makes the service foreground. A null
                    // service or a refused start is only logged.
                    mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                } catch (IllegalStateException | NullPointerException ignored) {
                    Logger.logE("MediaSessionUtils: IllegalStateException");
                }

                // In paused, error or none states the notification stays posted but the service
                // leaves the foreground. For example, a pause posts the updated notification and
                // then detaches it, so it can be dismissed.
                if (currentState == PlaybackStateCompat.STATE_PAUSED ||
                        currentState == PlaybackStateCompat.STATE_ERROR ||
                        currentState == PlaybackStateCompat.STATE_NONE) {
                    try {
                        mPlaybackService.stopForeground(false);
                    } catch (Exception e) {
                        Logger.logE("MediaSessionUtils: stopForeground caused Exception");
                    }
                }

            } else {
                // With no playback state at all, the service leaves the foreground and any
                // notification stays posted.
                try {
                    mPlaybackService.stopForeground(false);
                } catch (Exception e) {
                    Logger.logE("MediaSessionUtils: stopForeground caused Exception");
                }
            }
        }
    }

    /**
     * Builds a MEDIA_BUTTON broadcast limited to the app's package, carrying an ACTION_DOWN event
     * for the key. The key code doubles as request code, so each key gets a distinct
     * PendingIntent; extras do not make intents distinct, and with flags 0 an existing one keeps
     * its old extras. Returns null when the service is gone or creation throws.
     */
    private PendingIntent createActionIntent(int key) {
        PendingIntent intent = null;
        try {
            if (mPlaybackService != null) {
                String packageName = SollavoApplication.getAppContext().getPackageName();
                Intent intentAction = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intentAction.setPackage(packageName);
                intentAction.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                intent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), key, intentAction, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Known key actions map to their constant names; any other value comes back as its decimal
     * text.
     */
    public static String actionToString(int action) {
        String s;
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                s = "ACTION_DOWN";
                break;
            case KeyEvent.ACTION_UP:
                s = "ACTION_UP";
                break;
            case KeyEvent.ACTION_MULTIPLE:
                s = "ACTION_MULTIPLE";
                break;
            default:
                s = Integer.toString(action);
                break;
        }
        return s;
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * Session callback that forwards play, pause and stop commands to the service through
     * PlaybackServiceHelper, using whatever mPlaybackService holds at that moment.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            PlaybackServiceHelper.resume(mPlaybackService);
        }

        @Override
        public void onPause() {
            super.onPause();
            PlaybackServiceHelper.pause(mPlaybackService);
        }

        @Override
        public void onStop() {
            super.onStop();
            PlaybackServiceHelper.stop(mPlaybackService, true);
        }
    }

}
