/*
 * Runs audio playback as a started Android service: an optional preroll, then the content stream,
 * played through one of three player wrappers chosen from a feature flag, the stream type, whether
 * the preroll is current, and the CPU architecture. Commands arrive as intents in onStartCommand,
 * with media-button presses mapped onto the same actions, and drive play, pause and stop on the
 * current wrapper. The wrapper reports back through onStateChanged, which broadcasts the state,
 * sends play and end requests, switches from preroll to content, schedules a single reconnect,
 * stops a paused live stream after 30 seconds, and moves to the next podcast when one completes. A
 * one-thread scheduled executor runs the reconnect and stop timers and posts their work back to
 * the main looper, while two Handlers poll the volume and the network once a second. onCreate must
 * run before any command, because it builds the executor, the media session helper and the
 * location client that the other methods use.
 */
package com.sollavo.core.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.sollavo.core.utils.Logger.logD;
import static com.sollavo.core.utils.Logger.logE;
import static com.sollavo.core.utils.Logger.logV;
import static com.sollavo.core.utils.Logger.logW;

/**
 * Implements four listener interfaces, so one object receives audio focus changes, location client
 * callbacks and player wrapper state changes, all of which share the fields below.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PlayerWrapper.StateListener {
    private static final String LOG_TAG = "PlaybackService: ";

    /**
     * Intent extra read by parseIntent into isContinuous; when it is absent the current value is
     * kept.
     */
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";

    /**
     * Content URL extra; a missing or empty value keeps the previous content URL, so a bare PLAY
     * intent replays the last stream.
     */
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    /**
     * Int extra parsed into a StreamType; when it is absent, the current content type's value is
     * used as the default.
     */
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    /**
     * Broadcast action sent from onStateChanged, carrying a PlaybackState under PLAYBACK_STATE_KEY
     * and the wrapper's extra string under PLAYBACK_STATE_EXTRA_KEY.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    /**
     * Stored in source and later used to look up the podcast post list when a show completes.
     */
    public static final String SOURCE_KEY = "SOURCE_KEY";

    /**
     * Preroll extras: a missing URL means no preroll for this PLAY, and a missing type parses as
     * UNKNOWN.
     */
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";

    /**
     * Matched by the switch in onStartCommand; media-button intents are first turned into one of
     * these strings, or into an empty string that matches nothing.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";

    /**
     * Carries a float under VOLUME_KEY; only values above zero are applied.
     */
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";

    /**
     * Sent by notifyVolume whenever the sampled player volume differs from the last sample.
     */
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";

    /**
     * Set in onCreate so other code can reach the running service through getInstance; it stays
     * null until the first onCreate.
     */
    private static PlaybackService instance = null;
    /**
     * Both Handlers are created on the main thread, where a service is constructed: volumeHandler
     * drives the primaryVolumeUpdater loop and internetHandler drives the startInternetMonitoring
     * loop.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();
    /**
     * Period of both polling loops; the network loop uses the same 1000 ms as a literal.
     */
    private static final int VOLUME_MONITOR_RATE_MS = 1000;
    /**
     * Base reconnect delay in seconds, multiplied by the attempt number in attemptReconnect.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;

    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * Informed on play, pause, stop, state changes and destroy, so outside media controls follow
     * the player.
     */
    private MediaSessionUtils mMediaSessionUtils;

    /**
     * Coarse state used in broadcasts and returned by getPlaybackState.
     */
    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR;

        /**
         * Maps the wrapper's detailed state: PREPARING becomes LOADING, STARTED becomes PLAYING,
         * STOPPED becomes INITIAL and ERROR stays ERROR, while every other state, for example
         * PREPARED, IDLE or PLAYBACK_COMPLETE, reports as PAUSED.
         */
        public static PlaybackState convert(PlayerWrapper.State playState) {
            PlaybackState state;

            switch (playState) {
                case PREPARING:
                    state = LOADING;
                    break;
                case STARTED:
                    state = PLAYING;
                    break;
                case STOPPED:
                    state = INITIAL;
                    break;
                case ERROR:
                    state = ERROR;
                    break;
                default:
                    state = PAUSED;
                    break;
            }
            return state;
        }
    }

    /**
     * Gate for the network polling loop: set on PLAY and RESUME, and cleared by PAUSE, stop() and
     * the give-up path, after which the loop ends on its next tick.
     */
    private boolean shouldMonitoring;
    /**
     * Set while the network is down during monitoring; when the network returns, it causes the
     * content stream to be played again.
     */
    private boolean doReconnect = false;
    /**
     * Counts one-second monitoring ticks without a network; once it reaches
     * MAXIMUM_RECONNECT_TIMER with a reconnect pending, playback is stopped. It is reset on PLAY
     * and after a successful replay.
     */
    private int stopReconnectTimer = 0;

    /**
     * Single thread, so the reconnect and stop timers never run at the same time; it is shut down
     * in onDestroy.
     */
    private ScheduledExecutorService executor;
    /**
     * Kept so a pending reconnect can be cancelled and so getPlaybackState can report LOADING
     * while it waits.
     */
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Pending 30-second stop for a paused continuous stream; null when none is scheduled.
     */
    private ScheduledFuture scheduledStop;

    private String source;

    /**
     * Volume saved by mute and restored by unmute or when focus returns after ducking.
     */
    private float previousAudioVolume;

    /**
     * Last seen system music stream volume, in the device's volume steps; primaryVolumeUpdater
     * reports the difference from it.
     */
    private int lastAudioStreamVolume;

    /**
     * Set when playback was ducked on a transient focus loss, so AUDIOFOCUS_GAIN knows to restore
     * previousAudioVolume.
     */
    private boolean audioDidDuck;

    /**
     * Created lazily by getPlayerWrapper and set to null by releasePlayerWrapper or when its class
     * no longer fits getWrapperClass.
     */
    private PlayerWrapper playerWrapper;
    private WifiManager.WifiLock wifiLock;
    /**
     * True only after pause() actually paused playback; cleared by play and stop. The headset hook
     * key uses it to decide whether to play.
     */
    private boolean isPaused;

    /**
     * Continuous (live) stream versus finite content; it affects the wrapper choice, whether play
     * restarts the source, the paused stop timer and auto reconnect.
     */
    private boolean isContinuous;
    /**
     * Content URL and type are what plays after any preroll; currentStreamUrl and its type are
     * whatever was last passed to play, so comparing currentStreamUrl with prerollUrl tells
     * whether the preroll is current.
     */
    private String contentStreamUrl;
    private StreamingConsts.StreamType contentStreamType;
    private StreamingConsts.StreamType currentStreamUrlType;
    private String prerollUrl;
    private String currentStreamUrl;
    private StreamingConsts.StreamType prerollUrlType;

    /**
     * Recomputed on every command in onStartCommand.
     */
    private boolean shouldUseExoPlayer = false;

    /**
     * While true, primaryVolumeUpdater keeps rescheduling itself; monitoredVolume holds the
     * previous sample, so only changes are broadcast.
     */
    private boolean sampleVolume;
    private float monitoredVolume;

    /**
     * Set by ACTION_MUTE; while it is true, onAudioFocusChange ignores focus changes.
     */
    private boolean isMuteSticky;
    /**
     * Set when a transient focus loss paused playback; it makes stop() keep the wrapper and focus,
     * and it lets AUDIOFOCUS_GAIN resume playback.
     */
    private boolean isAudioFocusLost;

    /**
     * Both reset per PLAY command; shouldAutoReconnect needs one successful content start and
     * fewer attempts than the limit.
     */
    private int autoReconnectAttemptCount;
    private boolean hadAnySuccess;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Time in milliseconds since the epoch of the last server preroll request; it starts at 0, so
     * the first request always passes the interval check.
     */
    private long mLastPrerollRequestTime;
    /**
     * While true, play() refuses to start unless the current wrapper is the native one, and stop()
     * calls forcedStop instead of stop.
     */
    private boolean isForcedStop;

    /**
     * One automatic retry per successful start, because the counter is reset on PREPARED or
     * STARTED.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 1;
    /**
     * Number of offline monitoring ticks, about one second each, before giving up.
     */
    private static final int MAXIMUM_RECONNECT_TIMER    = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        logD(LOG_TAG + "onCreate");

        mMediaSessionUtils = new MediaSessionUtils(this);

        // Baseline for the system music volume, so the first poll in primaryVolumeUpdater reports
        // only real changes.
        lastAudioStreamVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        CompatFroyo.createAudioFocus();
        // One thread is enough because the reconnect and stop timers only post work back to the
        // main looper.
        executor = Executors.newScheduledThreadPool(1);
        // Defaults for the first command: a continuous AAC stream, which parseIntent keeps unless
        // the intent overrides them.
        isContinuous = true;

        contentStreamType = StreamingConsts.StreamType.AAC;

        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;

        // Connection is asynchronous; onConnected stores the last known location once it succeeds.
        buildGoogleApiClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logD(LOG_TAG + "onBind");
        // Returning null makes the service start-only; clients control it through intents and
        // getInstance.
        return null;
    }

    public void setForcedStop(boolean isStop) {
        isForcedStop = isStop;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Decides the wrapper family for this command: the feature flag is taken first, then
            // switched off below Jelly Bean, then forced on when this CPU cannot run
            // StreamerPlayerWrapper. For example, a flag of false on an x86_64 device ends with
            // ExoPlayer.
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();

            if (shouldUseExoPlayer && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = false;
                logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }
            if (!shouldUseExoPlayer) {
                if (!isAllowedProcessorArchitecture(StreamerPlayerWrapper.class)) {
                    shouldUseExoPlayer = true;
                }
            }
            // A null intent or action leads to a NullPointerException, here or in the string
            // switch, and the handler below then stops the service.
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand action: " + action);

            // A media-button press is turned into an action string; an unhandled key gives an
            // empty string, which reaches the default case and does nothing.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
            }

            switch (action) {
                case ACTION_PLAY:
                    // parseIntent replaces the content and preroll settings and cancels pending
                    // reconnects before anything plays.
                    parseIntent(intent);
                    logV("PlaybackService PLAY action");
                    logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;

                    // A preroll sent with the command plays at once, and sendOnPlayRequest(false)
                    // then skips asking the server for one; without one, the server may be asked
                    // for a preroll.
                    boolean shouldPlayPreroll = prerollUrl != null;

                    if (shouldPlayPreroll) {
                        play(prerollUrl, prerollUrlType);
                    }

                    // A fresh PLAY gets the full 30-tick offline window.
                    stopReconnectTimer = 0;
                    sendOnPlayRequest(!shouldPlayPreroll);

                    logE("ERROR: onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    // Clears any reconnect left over from the previous session before restarting
                    // the monitoring loop.
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;

                case ACTION_RESUME:
                    isForcedStop = false;

                    // Resumes the preroll if it is current; otherwise sendOnPlayRequest(false)
                    // plays the content without requesting a new preroll.
                    if (isPlayingPreroll()) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(false);
                    }

                    logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;

                case ACTION_PAUSE:
                    pause();
                    logE("ERROR: onStartCommand with ACTION_PAUSE");
                    // The monitoring loop sees this flag on its next tick and ends.
                    shouldMonitoring = false;
                    break;

                case ACTION_STOP:
                    stop();
                    break;

                case ACTION_VOLUME_SET:
                    // The default of -1 makes a missing extra a no-op; zero is ignored too.
                    float volume = intent.getFloatExtra(VOLUME_KEY, -1.0f);
                    if (volume > 0.0f) {
                        setVolume(volume, true);
                    }
                    break;

                // A sticky mute makes onAudioFocusChange ignore focus changes until unmute clears
                // the flag.
                case ACTION_MUTE:
                    // mute with a small non-zero volume
                    mute(true, 0.001f);
                    break;

                case ACTION_UNMUTE:
                    unmute();
                    break;

                default:
                    break;
            }

        } catch (NullPointerException nullException) {
            logE("PlaybackService: onStartCommand - null pointer exception");
            nullException.printStackTrace();
            // Any null dereference while handling a command ends the service.
            stopSelf();
        }

        // If the process is killed, the system does not recreate the service until a new command
        // is sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        logD("Playback service onDestroy");
        stopVolumeMonitoring();
        // The wrapper kept for a transient focus loss is released too.
        isAudioFocusLost = false;
        // With isAudioFocusLost cleared first, stop() also abandons focus and releases the
        // wrapper.
        stop();
        // Cancels any pending reconnect or stop timer along with the thread.
        executor.shutdownNow();

        // Disconnecting from Google Play services
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        mMediaSessionUtils.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logD("PlaybackService onUnbind");
        logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * GoogleApiClient
     */

    @Override
    public void onConnected(Bundle bundle) {
        // Stores the last known location as soon as the location client connects.
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    /**
     * Maps a media-button intent onto an action string, acting only on key-down so each press is
     * handled once. The headset hook plays only when paused and otherwise does nothing; play,
     * pause and stop map directly. Every other case returns an empty string.
     */
    private String parseMediaIntent(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // With no key event, the action stays -1, which never equals ACTION_DOWN, so event is
        // non-null wherever it is used below.
        int action = -1;
        if (event != null) {
            action = event.getAction();
        }
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(action));
        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // The resulting PLAY keeps the previous content URL, because the media intent
                    // has no stream extra, but parseIntent clears any preroll.
                    return isPaused ? ACTION_PLAY : "";
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return ACTION_RESUME;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return ACTION_STOP;
            }
        }
        return "";
    }

    protected synchronized void buildGoogleApiClient() {
        // Only the location API is added; this service itself handles the connected, suspended and
        // failed callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    // ==============================================================================
    // PUBLIC INTERFACE
    // ==============================================================================

    public static PlaybackService getInstance() {
        // Null before the first onCreate.
        return instance;
    }

    /**
     * Plays streamUrl with the current wrapper, either restarting the source or resuming in place,
     * then requests focus and tells the media session. A null URL and a forced stop on a
     * non-native wrapper are both ignored, and exceptions are only printed.
     */
    public void play(String streamUrl, StreamingConsts.StreamType streamType) {
        try {
            // While a forced stop is active, only the native player wrapper may keep playing
            if (!isForcedStop || (isForcedStop && playerWrapper instanceof NativePlayerWrapper)) {
                // A new play clears the transient-loss flag, so a later stop() releases the
                // wrapper and focus normally.
                isAudioFocusLost = false;
                if (streamUrl != null) {
                    // Read before currentStreamUrl changes, so it tells whether the stream that
                    // was current before this call was the preroll.
                    boolean atBeginPreroll = isPlayingPreroll();
                    // currentStreamUrl must be set before getPlayerWrapper, because
                    // getWrapperClass checks isPlayingPreroll; a preroll therefore gets the native
                    // wrapper, and the old wrapper is released if its class differs.
                    currentStreamUrl = streamUrl;
                    currentStreamUrlType = streamType;

                    final PlayerWrapper playerWrapper = getPlayerWrapper();

                    // Null only when StreamerPlayerWrapper would be needed on a CPU it does not
                    // allow; in that case nothing plays.
                    if (playerWrapper != null) {
                        // Exact class match; only this wrapper needs to be told the stream type
                        // before the source is set.
                        if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                            StreamerPlayerWrapper streamerPlayer = (StreamerPlayerWrapper) playerWrapper;
                            streamerPlayer.setStreamType(streamType);
                        }
                        // Resumes in place only when the URL is unchanged, the wrapper is PAUSED,
                        // and the stream is finite or was the preroll. For example, a paused live
                        // AAC stream is always reset and prepared again, while a paused podcast at
                        // the same URL just calls start().
                        if ((isContinuous && !atBeginPreroll) || !streamUrl.equals(playerWrapper.getDataSource()) ||
                                (playerWrapper.getState() != PlayerWrapper.State.PAUSED)) {
                            logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                            playerWrapper.reset();
                            playerWrapper.setDataSource(streamUrl);
                            playerWrapper.prepareAsync();
                        } else {
                            playerWrapper.start();
                        }

                        Log.d(TAG, "Play called for [" + playerWrapper + "]");
                        // Focus is requested on every play, which also clears the duck flag.
                        requestAudioFocus();
                        isPaused = false;
                        mMediaSessionUtils.onPlay();
                    }
                }
            } else {
                logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only StreamerPlayerWrapper is restricted: it is allowed when the os.arch property contains
     * "arm" in any case, so "armv7l" passes and "x86_64" fails. Any other class is always allowed.
     */
    private boolean isAllowedProcessorArchitecture(Class playerClass) {
        if (playerClass.equals(StreamerPlayerWrapper.class)) {
            String systemArch = System.getProperty("os.arch");
            return systemArch.toLowerCase().contains("arm");
        }

        return true;
    }

    /**
     * Switches the wrapper to a new stream without going through play(), as done for podcast
     * auto-advance. An empty URL keeps the stored content URL, while changePlayedUrl still
     * receives the argument. Because isContinuous, the type and the preroll URL are set first,
     * getPlayerWrapper may swap the wrapper class before the state is set to PREPARING.
     */
    public void changePlayedParams(String streamUrl, StreamingConsts.StreamType streamType, String prerollUrl, StreamingConsts.StreamType prerollType, boolean isContinuous) {
        if (streamUrl != null && streamUrl.length() > 0) {
            contentStreamUrl = streamUrl;
        }

        this.isContinuous = isContinuous;
        this.contentStreamType = streamType;
        this.prerollUrl = prerollUrl;
        this.prerollUrlType = prerollType;

        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        // Sent without a response handler, so no preroll is fetched for this switch.
        OnPlayRequest onPlayRequest = new OnPlayRequest();
        onPlayRequest.send();
        getPlayerWrapper().changePlayedUrl(streamUrl);

    }

    /**
     * Refreshes the location, then either asks the server for a preroll or starts content at once.
     * A preroll is requested only when one is wanted, more than AdsManager.getAdTimeInterval() ms
     * have passed since the last request, and playback is not paused. In that case content waits
     * for mOnPlayHandler. A preroll given with the command plays instead, and the content follows
     * when it ends.
     */
    private void sendOnPlayRequest(boolean shouldConsiderPreroll) {

        // Refreshes the stored location when connected, or starts a connection when the client is
        // idle; onConnected stores it later in that case.
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        long now = System.currentTimeMillis();
        long restTime = AdsManager.getAdTimeInterval();
        OnPlayRequest request = new OnPlayRequest();

        // For example, with an ad interval of 300000 ms and a last request 100000 ms ago, no
        // preroll is requested and the content plays directly. The first request always passes,
        // because mLastPrerollRequestTime starts at 0.
        if (shouldConsiderPreroll && now - mLastPrerollRequestTime > restTime && !isPaused) {
            request.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = now;
        } else if (prerollUrl == null || !isPlayingPreroll()) {
            play(contentStreamUrl, contentStreamType);
        }

        // The request is sent on every path; only in the preroll case does its response drive
        // playback.
        request.send();
    }

    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            // The fused provider may return null, which is passed on unchanged.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Utils.setCurrentLocation(location);
        }
    }

    public void pause() {
        Log.d(TAG, "pause");
        // Does nothing unless the wrapper reports playing, so isPaused is set only by a real
        // pause.
        if (isPlaying()) {
            unlockWifi();
            getPlayerWrapper().pause();
            isPaused = true;
            mMediaSessionUtils.onPause();
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Without a wrapper there is nothing to stop, and the media session is not told either.
        if (playerWrapper != null) {
            isPaused = false;
            unlockWifi();

            // not to allow starting internet monitoring
            shouldMonitoring = false;
            if (!isForcedStop) {
                getPlayerWrapper().stop();
                logE("ERROR: Easy stop.");
            } else {
                getPlayerWrapper().forcedStop();
                logE("ERROR: Forced stop.");
            }
            // After a transient focus loss, the wrapper and focus are kept, so AUDIOFOCUS_GAIN can
            // restart playback with the same wrapper.
            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }
            mMediaSessionUtils.onStop();
        }
    }

    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            // The listener is detached before reset, so this service no longer handles state
            // changes from the discarded wrapper.
            playerWrapper.setStateListener(null);
            playerWrapper.reset();
            // Stops the volume loop that was started when this wrapper was created.
            stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

    public boolean isPlaying() {
        // False when there is no wrapper or when the wrapper throws.
        boolean isPlaying = false;
        try {
            if (playerWrapper != null)
                isPlaying = playerWrapper.isPlaying();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isPlaying;
    }

    public void setVolume(float volume, boolean setGlobalVolume) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, setGlobalVolume);
        }
    }

    public float getVolume() {
        // Reports full volume when no wrapper exists, so a mute before playback saves 1.0.
        float volume = 1.0f;
        if (playerWrapper != null) {
            volume = playerWrapper.getVolume();
        }
        return volume;
    }

    /**
     * Returns the wrapper, first releasing one whose class no longer matches getWrapperClass, even
     * when avoidCreation is true. When none exists and creation is allowed, it builds the class
     * chosen by getWrapperClass and starts volume monitoring. The listener is re-attached on every
     * call. For example, content on a StreamerPlayerWrapper followed by a preroll stops and
     * releases it and creates a NativePlayerWrapper.
     */
    private PlayerWrapper getPlayerWrapper(boolean avoidCreation) {
        boolean restartNeeded = (playerWrapper != null && playerWrapper.getClass() != getWrapperClass());

        if (restartNeeded) {
            playerWrapper.stop();
            playerWrapper.release();
            playerWrapper = null;
        }

        if (playerWrapper == null && !avoidCreation) {
            if (!shouldUseExoPlayer) {
                Class wrapperClass = getWrapperClass();
                if (wrapperClass == NativePlayerWrapper.class) {
                    playerWrapper = new NativePlayerWrapper(this);
                } else {
                    // On a CPU that does not allow it, this returns null instead of a
                    // StreamerPlayerWrapper, and callers must handle null.
                    if (!isAllowedProcessorArchitecture(StreamerPlayerWrapper.class)) {
                        Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                        return playerWrapper;
                    }
                    playerWrapper = new StreamerPlayerWrapper(this);
                }
            } else {
                playerWrapper = new ExoPlayerWrapper(this);
            }
            startVolumeMonitoring();
        }
        if (playerWrapper != null)
            playerWrapper.setStateListener(this);

        return playerWrapper;
    }

    /**
     * Always allowed to create; use the boolean form only to inspect the wrapper without creating
     * one.
     */
    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * ExoPlayer when the flag is set; otherwise the native wrapper for finite content, HLS or a
     * current preroll, and StreamerPlayerWrapper only for continuous non-HLS content such as a
     * live AAC stream.
     */
    private Class getWrapperClass() {
        Class wrapperClass;
        if (!shouldUseExoPlayer) {
            if (!isContinuous || contentStreamType == StreamingConsts.StreamType.HLS || isPlayingPreroll()
                    ) wrapperClass = NativePlayerWrapper.class;
            else
                wrapperClass = StreamerPlayerWrapper.class;
        } else {
            wrapperClass = ExoPlayerWrapper.class;
        }

        return wrapperClass;
    }

    // ==============================================================================
    // HELPERS
    // ==============================================================================

    private void lockWifi() {
        // Created once and not reference-counted, so the many acquire calls from onStateChanged
        // are all undone by a single release.
        if (wifiLock == null) {
            wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void unlockWifi() {
        if (wifiLock != null)
            wifiLock.release();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    private void requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        // Cleared on each request, so an old duck does not restore the volume on a later gain.
        audioDidDuck = false;
        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }


    /**
     * Names the four focus codes handled below; any other code throws RuntimeException, and
     * onAudioFocusChange calls this before its own checks.
     */
    private static String audioFocusChangeToString(int focusChange) {
        String str;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                str = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                str = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                str = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                str = "AUDIOFOCUS_GAIN";
                break;
            default:
                throw new RuntimeException();
        }

        return str;
    }

    private void parseIntent(Intent intent) {

        // source becomes null when the extra is absent, as with a media-button intent.
        source = intent.getStringExtra(SOURCE_KEY);

        String url = intent.getStringExtra(STREAM_URL_KEY);
        if (url != null && url.length() > 0) {
            contentStreamUrl = url;
        }

        // Missing extras keep the current values, so a bare PLAY reuses the last settings.
        isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        contentStreamType = StreamingConsts.StreamType.parse(intent.getIntExtra(STREAM_TYPE_KEY, contentStreamType.value));

        // Each PLAY starts a new reconnect budget: no attempts made and no content success yet.
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        // Absent preroll extras clear the previous preroll, which also changes what
        // isPlayingPreroll returns.
        prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        prerollUrlType = StreamingConsts.StreamType.parse(intent.getIntExtra(PREROLL_TYPE_KEY, StreamingConsts.StreamType.UNKNOWN.value));

        // Keeps a reconnect from the previous session from replaying an old stream.
        cancelPendingReconnections();
    }

    public PlaybackState getPlaybackState() {
        PlaybackState playbackState = PlaybackState.INITIAL;
        if (instance != null) {
            // Passing true never creates a wrapper, but a wrapper of the wrong class is still
            // released here.
            PlayerWrapper playerWrapper = getPlayerWrapper(true);
            if (playerWrapper != null) {
                playbackState = PlaybackState.convert(playerWrapper.getState());
            }

            // An ERROR with a reconnect still pending is reported as LOADING, matching the
            // PREPARING broadcast that onStateChanged sends before it schedules the retry.
            if (playbackState == PlaybackState.ERROR) {
                // if we're errored but will auto reconnect we should pretend like we're loading
                if (scheduledReconnect != null && !scheduledReconnect.isDone()) {
                    playbackState = PlaybackState.LOADING;
                }
            }
        }
        return playbackState;
    }

    /**
     * A paused continuous stream is stopped after 30 seconds. Any other state cancels a pending
     * stop. The timer runs on the executor thread and posts the stop to the main thread.
     */
    private void updateStopTimer(PlayerWrapper.State state) {
        if ((state == PlayerWrapper.State.PAUSED) && isContinuous) {
            // Only one stop is pending at a time, and repeated PAUSED states do not push it back.
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                final Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        logD("Stop timer fired");
                        // dispatch to the main looper, where playback is driven
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stop();
                            }
                        });
                        // Cleared after posting, so a later pause can schedule a new timer.
                        scheduledStop = null;
                    }
                };

                logD("Scheduling stop timer");
                // Thirty seconds after the pause, stop() runs on the main thread unless another
                // state arrives first.
                scheduledStop = executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
            }
        } else {
            // Unwind a stop timer if one exists
            if (scheduledStop != null) {
                logD("Canceling stop timer");
                try {
                    // false lets a stop that is already running finish; it is only prevented from
                    // starting.
                    scheduledStop.cancel(false);
                } catch (NullPointerException nullException) {
                    nullException.printStackTrace();
                }
                scheduledStop = null;
            }
        }
    }

    private void startVolumeMonitoring() {
        // Starts the sampling loop at once; stopVolumeMonitoring ends it on its next tick.
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    /**
     * Each tick compares the system music volume with the stored baseline: a move from 7 to 5, for
     * example, sends a volume-changed event of -2 for the played show, and then the baseline
     * becomes 5 even when no show is set. It also broadcasts the player volume when it differs
     * from the last sample, and then reschedules itself one second later while sampleVolume is
     * true.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume) {
            float volume = getVolume();
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int currentStreamAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int changedStreamVolumeDiff = currentStreamAudioVolume - lastAudioStreamVolume;

            if (changedStreamVolumeDiff != 0) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest volumeChangedRequest = RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), changedStreamVolumeDiff);
                    volumeChangedRequest.send();
                }
                lastAudioStreamVolume = currentStreamAudioVolume;
            }

            Logger.logI("Current volume" + currentStreamAudioVolume);

            if (volume != monitoredVolume) {
                notifyVolume(volume);
            }
            monitoredVolume = volume;

            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * True only when an active network exists and is connected.
     */
    public boolean checkInternetConnection() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * Polls the network once a second for the native wrapper, or before any wrapper exists, while
     * shouldMonitoring is set. When offline, it marks a reconnect, counts the tick and pauses a
     * native wrapper. When back online with a reconnect marked, it replays the content and resets
     * the count. For example, after 30 offline ticks, the next tick shows an error, stops playback
     * and clears both flags, and the loop ends on the tick after that.
     */
    private void startInternetMonitoring() {
        // Passing true checks the wrapper without creating one, although a wrapper of the wrong
        // class is still released.
        boolean isStreamerPlayer = getPlayerWrapper(true) instanceof StreamerPlayerWrapper;
        if (shouldMonitoring && !shouldUseExoPlayer && !isStreamerPlayer) {

            if (stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
                String message = LocaleUtils.getInstance().getString(R.string.player_error_general);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // The helper is called before the local stop(), so both run before the flags are
                // cleared below.
                PlaybackServiceHelper.stop(getApplicationContext(), !PlaybackDataStore.getInstance().isPlayedShowLive());
                stop();
                logE("ERROR: Stopped playing from InternetMonitoring");

                doReconnect = false;
                shouldMonitoring = false;
            }

            if (checkInternetConnection()) {
                if (doReconnect) {
                    // Without content settings there is nothing to replay; only an error toast is
                    // shown, and the reconnect flag is still cleared.
                    if (contentStreamUrl != null && contentStreamType != null) {
                        if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                            ((NativePlayerWrapper) getPlayerWrapper()).internetGain();
                        }
                        play(contentStreamUrl, contentStreamType);
                        logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                        stopReconnectTimer = 0;
                    } else {
                        String message = LocaleUtils.getInstance().getString(R.string.player_error_general);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    doReconnect = false;
                }

            } else {

                // After the limit, no new reconnect is marked, so the give-up branch fires at most
                // once per session.
                if (stopReconnectTimer < MAXIMUM_RECONNECT_TIMER && !doReconnect) {
                    doReconnect = true;
                }
                stopReconnectTimer++;
                if (getPlayerWrapper(true) instanceof NativePlayerWrapper) {
                    // A native wrapper is paused and then told about the lost connection; other
                    // wrapper types are left alone here.
                    pause();
                    ((NativePlayerWrapper) getPlayerWrapper(true)).bufferingOnLooseConnection();
                }
            }
            // One chain only: a tick started by another command replaces the pending one.
            internetHandler.removeCallbacksAndMessages(null);
            // Without the removal above, a second chain started by another PLAY or RESUME would
            // poll twice per second.
            internetHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startInternetMonitoring();
                }
            }, 1000);
        } else {
            logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring +
            " It is Streamer player wrapper - " + isStreamerPlayer
        );
        }
    }

    private void notifyVolume(float volume) {
        Intent intent = new Intent();
        intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
        intent.putExtra(VOLUME_KEY, volume);
        sendBroadcast(intent);
    }

    private void stopVolumeMonitoring() {
        // The already-posted tick still runs once, sees the flag and stops posting.
        sampleVolume = false;
    }

    /**
     * Ignored when no wrapper exists; a NullPointerException from the wrapper is only printed.
     */
    public void setPosition(int position) {
        if (playerWrapper != null) {
            try {
                playerWrapper.setPosition(position);
            } catch (NullPointerException nullException) {
                nullException.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when there is no wrapper or when it throws, so callers must treat -1 as unknown.
     */
    public int getPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getPosition();
            } catch (NullPointerException nullException) {
                nullException.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Uses the same -1 convention as getPosition.
     */
    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (NullPointerException nullException) {
                nullException.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * All conditions must hold: a continuous stream, fewer attempts than the limit of one, content
     * that has started at least once since PLAY, and either Wi-Fi or a setting that allows
     * reconnecting over cellular. With the limit at one, a second error in a row without a
     * successful start is final.
     */
    private boolean shouldAutoReconnect() {
        boolean tooManyAttempts = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS;
        return isContinuous && !tooManyAttempts && hadAnySuccess && (Utils.areWeWifi() || (PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()));
    }

    public boolean getShouldStopFlag() {
        // A failed preroll gives way to the content instead (see onStateChanged).
        return !shouldAutoReconnect() && !isPlayingPreroll();
    }

    private void cancelPendingReconnections() {
        // cancel(false) lets a reconnect that has already fired keep running; only a pending one
        // is dropped.
        if (scheduledReconnect != null) {
            logW("cancelPendingReconnections: Canceling pending reconnect");
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Cancels any older reconnect, counts the attempt and schedules a replay of currentStreamUrl
     * after 3 s times the attempt number, which with the one-attempt limit is 3 s. The replay is
     * posted to the main looper from the executor thread.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();

        autoReconnectAttemptCount++;

        final Runnable reconnectAction = new Runnable() {
            @Override
            public void run() {
                logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");
                // dispatch to the main looper so playback is started on the main thread
                Handler mainThreadHandler = new Handler(getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logE("ERROR: Will start play from attemptReconnect()");
                        PlaybackService.this.play(currentStreamUrl, currentStreamUrlType);
                    }
                });
            }
        };

        scheduledReconnect = executor.schedule(reconnectAction, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }

    // ==============================================================================
    // HELPERS
    // ==============================================================================

    public void mute(boolean isSticky, float volume) {
        // Saves the volume to restore later; a second mute without an unmute overwrites it with
        // the muted level.
        previousAudioVolume = getVolume();
        logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + volume);
        setVolume(volume, false);
        isMuteSticky = isSticky;
        logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    public void unmute() {
        logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        // Uses the same non-global setting as mute, so only the player volume changes back.
        setVolume(previousAudioVolume, false);
        isMuteSticky = false;
    }

    // ==============================================================================
    // INTERFACE: PlayerWrapper.StateListener
    // ==============================================================================

    public boolean isPlayingPreroll() {
        // Compares the preroll URL with the stream most recently passed to play; TextUtils.equals
        // treats two nulls as equal.
        return TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    @Override
    public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State state, String extra) {
        logE("ERROR: PlaybackService.onStateChanged() Came state is: " + state);
        // If an error occurred but we'd still like to auto reconnect
        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();
        } else {
            Log.d(TAG, "onStateChanged: " + state);

            // States in which the current stream has ended or halted.
            if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                if (isPlayingPreroll()) {
                    // Only completion or an error of the preroll leads to the content; a paused,
                    // stopped or idle preroll does nothing here.
                    if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                        onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
                        // Posted to the main looper, so the content starts on the main thread
                        // after this callback returns.
                        Handler mainThreadHandler = new Handler(getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // when preroll is completed or error, play contentStream
                                PlaybackService.this.play(contentStreamUrl, contentStreamType);
                            }
                        });
                    }
                } else {
                    unlockWifi();
                    // IDLE and PLAYBACK_COMPLETE release the lock without an end request; the
                    // error flag tells the server whether the stream failed.
                    if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                        setCurrentLocation();
                        new OnEndRequest(extra, state == PlayerWrapper.State.ERROR).send();
                    }
                }
            } else {
                // Any active state, such as PREPARING, PREPARED or STARTED, holds the Wi-Fi lock
                // during streaming.
                lockWifi();
            }

            if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
                // A successful start restores the retry budget and drops any reconnect still
                // pending.
                autoReconnectAttemptCount = 0;
                cancelPendingReconnections();

                // Set hadAnySuccess flag when we are sure we've started the content and not a preroll
                if ((this.currentStreamUrl != null) && this.currentStreamUrl.equals(contentStreamUrl)) {
                    hadAnySuccess = true;
                }
            }

            // Runs for every state, so leaving PAUSED cancels the pending 30-second stop.
            updateStopTimer(state);
            // SEND BROADCAST
            PlaybackState playbackState = PlaybackState.convert(state);
            final Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_STATE_KEY, playbackState);
            intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);
            logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + state);
            sendBroadcast(intent);

            // Finds the finished show in the podcast list for source by matching stream URLs and
            // plays the next post's show. For example, with posts A, B and C, finishing B starts
            // C, and finishing C starts nothing. A show that is not found gives an index of -1, so
            // the first post plays.
            if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {

                PostsModel model = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
                if (model != null) {
                    ArrayList<PostModel> models = model.getPosts();
                    ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                    int currentShowIndex = -1;
                    for (int i = 0; i < models.size(); i++) {
                        ShowModel postShowModel = models.get(i).getShow();
                        if (postShowModel != null && showModel != null && postShowModel.getStreamUrl().equals(showModel.getStreamUrl())) {
                            currentShowIndex = i;
                            break;
                        }
                    }
                    if (currentShowIndex + 1 < models.size()) {
                        ShowModel nextShow = models.get(currentShowIndex + 1).getShow();
                        if (nextShow != null) {
                            // The next show is always played as finite HLS, which selects the
                            // native wrapper unless ExoPlayer is in use.
                            boolean isContinuous = false;
                            StreamingConsts.StreamType type = StreamingConsts.StreamType.HLS;
                            PlaybackDataStore.getInstance().setPlayedShow(nextShow);
                            // Goes through changePlayedParams rather than play(), so
                            // currentStreamUrl keeps the finished show's URL.
                            changePlayedParams(
                                    nextShow.getStreamUrl(),
                                    type,
                                    nextShow.getPrerollUrl(),
                                    nextShow.getPrerollUrlType(),
                                    isContinuous);
                        }
                    }
                } else {
                    // The media session receives PLAYBACK_COMPLETE only here or in the final else,
                    // not when a podcast list was found.
                    mMediaSessionUtils.onStateChanged(state);
                }
            } else {
                mMediaSessionUtils.onStateChanged(state);
            }
        }
    }

    // ==============================================================================
    // INTERFACE: AudioManager.OnAudioFocusChangeListener
    // ==============================================================================

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Converts the code to text first, so a focus code outside the four handled ones throws
        // here.
        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        // With no wrapper, focus is given up at once, since there is nothing to duck, pause or
        // resume.
        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
        } else if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");

        } else {
            logE("ERROR: CAME FOCUS = " + focusChange);
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducks to near silence with a non-sticky mute, saving the volume for the gain
                    // case; nothing happens when not playing.
                    if (playerWrapper.isPlaying()) {
                        mute(false, 0.001f);
                        audioDidDuck = true;
                        logE("ERROR: We lost the TRANSIENT audio can duck");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (playerWrapper.isPlaying()) {
                        // The flag is set before pause, so a later stop() from the 30-second timer
                        // keeps the wrapper for resumption.
                        isAudioFocusLost = true;
                        pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (playerWrapper.isPlaying() && !isMuteSticky) {
                        // A permanent loss clears the flag first, so stop() abandons focus and
                        // releases the wrapper.
                        isAudioFocusLost = false;
                        stop();
                        logE("ERROR: We lost the audio focus");
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only after a transient loss paused playback, replaying whatever
                    // stream was current, preroll or content.
                    if (isAudioFocusLost && !playerWrapper.isPlaying()) {
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                    if (audioDidDuck) {
                        // Unlike unmute, this restores the volume with the global flag set.
                        setVolume(previousAudioVolume, true);
                        audioDidDuck = false;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles the server's preroll answer: a non-empty audio URL plays as the preroll, and its
     * completion later leads to the content in onStateChanged. A null model, an empty URL or a
     * failed request plays the content at once. prerollUrl is overwritten in every success case,
     * which changes what isPlayingPreroll reports.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler =	new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            PrerollModel prerollModel = (PrerollModel) model;
            prerollUrl = prerollModel != null ? prerollModel.getAudioUrl() : null;
            prerollUrlType = prerollModel != null ? prerollModel.getAudioType() : null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            play(contentStreamUrl, contentStreamType);
        }
    };
}
