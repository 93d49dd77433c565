/*
 * Adapts ExoPlayer to the PlayerWrapper state machine for a single audio stream. setDataSource
 * stores a URL only in IDLE. prepareAsync then creates a one-renderer player and either loads an
 * HLS playlist first, letting onSingleManifest build the renderer, or builds an extractor-based
 * renderer at once; both paths start playing as soon as the player is ready. ExoPlayer callbacks
 * move _currentState through setState, and the control calls act only in the states they list.
 * release hands the player to a background thread, while errors set ERROR and may stop the service
 * through PlaybackServiceHelper.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    public static final String PLAYBACK_ACTION = "playbackAction";
    /**
     * Each allocator hands out 64 KiB segments, and the sample sources get 256 of them as their
     * buffer size, which is 16,777,216 bytes (16 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private ExoPlayer _player;
    private MediaCodecAudioTrackRenderer _audioTrackRenderer;
    private ManifestFetcher<HlsPlaylist> playlistFetcher;
    private String _streamUrl;
    private String userAgent;
    /**
     * The last volume passed to setVolume, reset to 1 on each prepareAsync; it is only cached here
     * and never read back from the player.
     */
    private float _currentVolume;

    public ExoPlayerWrapper(final Context context) {
        super(context);

    }

    @Override
    public void setDataSource(String streamURL) {
        // The URL can change only in IDLE, which reset returns the wrapper to.
        if (_currentState == State.IDLE) {
            _streamUrl = streamURL;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        if (_streamUrl == null) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // One renderer slot, matching the single audio renderer passed to prepare on both
            // paths.
            _player = ExoPlayer.Factory.newInstance(1);
            _currentVolume = 1f;
            userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
            // Only a URL whose path's text after the last dot is exactly "m3u8" is treated as
            // HLS; a query string after the extension does not count.
            String path = Uri.parse(_streamUrl).getPath();
            // For example, ".../live/index.m3u8" yields "m3u8" and takes the playlist path, while
            // ".../stream.mp3" yields "mp3"; a path with no dot compares the whole path.
            if (path.substring(path.lastIndexOf(".") + 1).equals("m3u8")) {
                HlsPlaylistParser playlistParser = new HlsPlaylistParser();
                playlistFetcher = new ManifestFetcher<>(_streamUrl, new DefaultUriDataSource(_context, userAgent), playlistParser);
                // The handler is bound to the calling thread's looper, so the manifest callbacks
                // run on that thread, and the caller must have a looper.
                Handler handler = new Handler();
                playlistFetcher.singleLoad(handler.getLooper(), this);
            } else {
                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent);
                Uri uri = Uri.parse(_streamUrl);
                ExtractorSampleSource extractorSampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
                _audioTrackRenderer = new MediaCodecAudioTrackRenderer(extractorSampleSource, MediaCodecSelector.DEFAULT);
                // The listener is attached here and in onSingleManifest, not when the player is
                // created, so on the HLS path no state callbacks arrive until the playlist has
                // loaded.
                _player.addListener(this);
                _player.prepare(_audioTrackRenderer);
                _player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Builds the non-HLS renderer for the current _streamUrl and stores it in _audioTrackRenderer,
     * so later setVolume messages reach the new renderer.
     */
    private MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        String userAgent = Util.getUserAgent(_context, "ExoPlayerWrapper");
        DataSource dataSource = new DefaultUriDataSource(_context, null, userAgent);
        Uri uri = Uri.parse(_streamUrl);
        ExtractorSampleSource extractorSampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        _audioTrackRenderer = new MediaCodecAudioTrackRenderer(extractorSampleSource, MediaCodecSelector.DEFAULT);
        return _audioTrackRenderer;
    }

    /**
     * Swaps streams on the existing player without a state check, so prepareAsync must already
     * have run; it always uses the extractor renderer, even for an m3u8 URL.
     */
    @Override
    public void changePlayedUrl(String streamUrl) {
        _streamUrl = streamUrl;
        _player.stop();
        _player.seekTo(0);
        _player.prepare(getAudioTrackRenderer());
        _player.setPlayWhenReady(true);
    }

    @Override
    public boolean isPlaying() {
        return _player != null && _currentState != State.ERROR && _player.getPlaybackState() == ExoPlayer.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int msec) {
        // Unlike setPosition, this excludes STOPPED, does not check _player for null and does not
        // catch player exceptions.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        // Only a started or already paused player can pause. PAUSED survives later READY
        // callbacks, because those change nothing while play-when-ready is false.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = "+_currentState);
        // Sets STARTED right away instead of waiting for the READY callback, which sets it again.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        // Stops in any state, so the player must already exist.
        _player.stop();
        setState(State.STOPPED);
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = "+_currentState);
        // PREPARING is accepted so that a stream can be stopped while it loads or buffers.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            _player.stop();
            setState(State.STOPPED);
        }
    }

    @Override
    public void reset() {
        // release only drops the player; it is the return to IDLE that lets setDataSource and
        // prepareAsync run again.
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_player != null) {
            // Removing the listener first keeps late callbacks from the old player from changing
            // this wrapper's state. The release itself runs on its own thread so the caller does
            // not wait for it. _player is nulled at once, which makes the state-gated getters
            // return -1.
            _player.removeListener(this);
            final ExoPlayer playerToRelease = _player;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerToRelease.release();
                }
            }).start();
            _player = null;
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(position);
            } catch (final Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // A finished stream reports its full duration as its position, so a 3-minute-3-second
            // track gives 183000 instead of the player's last reported position.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            try {
                // The long position is cast to int, and any exception falls through to -1.
                return (int) _player.getCurrentPosition();
            } catch (final Exception ignored) {
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _player.getDuration();
            } catch (final Exception ignored) {
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // The volume goes to the audio renderer as a message. This throws if called before
        // prepareAsync.
        _player.sendMessage(_audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Three separate checks run on each callback: READY with play-when-ready gives STARTED,
        // ENDED gives PLAYBACK_COMPLETE, and buffering or preparing gives PREPARING. READY while
        // paused, and IDLE, leave the state unchanged.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Logger.logE("ERROR: onPlayerStateChanged() set state to STARTED");
            setState(State.STARTED);
        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }

        final boolean preparing = playbackState == ExoPlayer.STATE_BUFFERING
                || playbackState == ExoPlayer.STATE_PREPARING;

        if (preparing) {
            setState(State.PREPARING);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Logger.logD("ExoPlayer: play when ready commited");
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // A player released while the playlist loaded has nothing to prepare.
        if (_player == null) {
            return;
        }
        // The HLS path shares one bandwidth meter between the data source and the chunk source,
        // and the chunk source switches variants adaptively by splicing.
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        PtsTimestampAdjusterProvider adjusterProvider = new PtsTimestampAdjusterProvider();
        DataSource dataSource = new DefaultUriDataSource(_context, bandwidthMeter, userAgent);
        HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(_context), bandwidthMeter, adjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        _audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        _player.addListener(this);
        _player.prepare(_audioTrackRenderer);
        _player.setPlayWhenReady(true);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // When the service's stop flag is set, the service is stopped before the state becomes
        // ERROR.
        if (PlaybackService.getInstance().getShouldStopFlag()){
            PlaybackServiceHelper.stop(_context);
        }
        setState(State.ERROR);
        Logger.logE("ERROR: Exoplayer got an error " + error.getMessage());
    }

    @Override
    public void onSingleManifestError(IOException e) {
        // Handles a playlist that failed to load the same way as a player error, so the HLS path
        // ends in ERROR without any renderer being built.
        if (PlaybackService.getInstance().getShouldStopFlag()){
            PlaybackServiceHelper.stop(_context);
        }
        setState(State.ERROR);
        Logger.logE("ERROR: Exoplayer got a SingleManifestError " + e.getMessage());
    }
}
