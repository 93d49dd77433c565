/*
 * Drives a framework MediaPlayer through the inherited _currentState. setDataSource stores a URL
 * while IDLE, prepareAsync builds a new player and moves to PREPARING, and the prepared callback
 * moves to PREPARED and starts playback. Seek, start, position and duration act only in the
 * prepared states, and pause acts only from STARTED. Stopping ends in STOPPED and reset in IDLE,
 * and changePlayedUrl chains reset, setDataSource and prepareAsync to switch streams.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.EnumSet;

/**
 * PlayerWrapper backed by the framework's MediaPlayer, which fetches the URL itself. Playback
 * starts as soon as the player is prepared.
 */
public class NativePlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * The states in which MediaPlayer has been prepared and accepts start, seek and position
     * queries; PREPARING is left out because the player is not ready yet.
     */
    private static final EnumSet<State> PREPARED_STATES = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE);

    private MediaPlayer _player;
    private String _streamUrl;
    /**
     * Kept apart from the player so a volume set before prepareAsync, or across a stream change,
     * is applied to the next player.
     */
    private float _volume = 1f;

    public NativePlayerWrapper(Context context) {
        super(context);
    }

    @Override
    public void setDataSource(String streamURL) {
        // The URL is taken only in IDLE; after a stop, reset must run first or the new URL is
        // ignored.
        if (_currentState == State.IDLE) {
            _streamUrl = streamURL;
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        _player = new MediaPlayer();
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        _player.setOnInfoListener(this);
        _player.setVolume(_volume, _volume);
        try {
            setSource(_player);
            _player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            setState(State.ERROR, e.getMessage());
        }
    }

    /**
     * Gives the player what to play: here the URL itself.
     */
    protected void setSource(MediaPlayer player) throws IOException {
        player.setDataSource(_context, Uri.parse(_streamUrl));
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        // Reset first so the state is IDLE and setDataSource accepts the new URL.
        reset();
        setDataSource(streamUrl);
        prepareAsync();
    }

    @Override
    public boolean isPlaying() {
        return _player != null && _currentState == State.STARTED && _player.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        if (PREPARED_STATES.contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        if (_currentState == State.STARTED) {
            _player.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        if (PREPARED_STATES.contains(_currentState)) {
            _player.start();
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        release();
        setState(State.STOPPED);
    }

    @Override
    public void stop() {
        // A stop from IDLE, STOPPED or ERROR does nothing, while forcedStop releases regardless
        // and moves to STOPPED.
        if (PREPARED_STATES.contains(_currentState) || _currentState == State.PREPARING) {
            forcedStop();
        }
    }

    @Override
    public void reset() {
        if (_currentState != State.IDLE) {
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    @Override
    public int getPosition() {
        // -1 means no position is known, as before preparation or after a stop.
        return PREPARED_STATES.contains(_currentState) ? _player.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
        return PREPARED_STATES.contains(_currentState) ? _player.getDuration() : -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        _volume = volume;
        if (_player != null) {
            _player.setVolume(volume, volume);
        }
        if (influenceSystemVolume) {
            AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Maps the 0 to 1 volume onto the music stream's steps: at 0.5 with a maximum of 15
            // the index is round(7.5) = 8.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
        }
    }

    @Override
    public float getVolume() {
        return _volume;
    }

    /**
     * The connection is back: the player whose connection broke is dropped, so the next play
     * prepares a new one.
     */
    public void internetGain() {
        reset();
    }

    /**
     * The connection is gone: the player reports that it is loading until it is back.
     */
    public void bufferingOnLooseConnection() {
        setState(State.PREPARING);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(State.PREPARED);
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(State.ERROR, "MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(State.PREPARING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && _player.isPlaying()) {
            setState(State.STARTED);
        }
        return false;
    }
}
