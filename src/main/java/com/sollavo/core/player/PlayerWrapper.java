package com.sollavo.core.player;

import android.content.Context;

/**
 * A player engine as PlaybackService drives it: a state machine that tells its listener each
 * state it enters.
 */
public abstract class PlayerWrapper {

    /**
     * The states a player moves through; PlaybackService reacts to each one as the listener
     * reports it.
     */
    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR
    }

    /**
     * Called on whatever thread called setState, once per call, even when the state is the same as
     * before.
     */
    public interface StateListener {
        void onStateChanged(PlayerWrapper playerWrapper, State state, String extra);
    }

    protected Context _context;
    protected State _currentState = State.IDLE;
    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public void setStateListener(StateListener listener) {
        _stateListener = listener;
    }

    public State getState() {
        return _currentState;
    }

    /**
     * Reports the state with a null extra.
     */
    public void setState(State state) {
        setState(state, null);
    }

    /**
     * Enters the state and tells the listener, with the extra (an error's message, say).
     */
    protected void setState(State state, String extra) {
        // The state is stored before the listener runs, so getState() inside the callback already
        // returns the new state.
        _currentState = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state, extra);
        }
    }

    public abstract void setDataSource(String streamURL);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    /**
     * Switches the prepared player to another URL and plays it.
     */
    public abstract void changePlayedUrl(String streamUrl);

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec);

    public abstract boolean isSeekEnabled();

    public abstract void pause();

    public abstract void start();

    /**
     * Stops whatever the state, as a stop the user forced.
     */
    public abstract void forcedStop();

    public abstract void stop();

    public abstract void reset();

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    /**
     * Sets the player's volume, from 0 to 1; with influenceSystemVolume the system music volume
     * follows where the engine does that.
     */
    public abstract void setVolume(float volume, boolean influenceSystemVolume);

    public abstract float getVolume();
}
