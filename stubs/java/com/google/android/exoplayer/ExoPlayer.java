/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer: reads its renderer's source on a
 * background thread, without decoding, and reports to its listeners on the thread that created it.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        /** This stand-in plays a single audio renderer, whatever the count. */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Object lock = new Object();
    // Guarded by lock.
    private Loader loader;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;
    private long playingSinceMs;

    private ExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaCodecAudioTrackRenderer renderer) {
        Loader newLoader = new Loader(renderer.source);
        synchronized (lock) {
            cancelLoader();
            loader = newLoader;
        }
        changeState(STATE_PREPARING);
        newLoader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            updatePosition();
            this.playWhenReady = playWhenReady;
            lock.notifyAll();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state when this is told, not when it was posted: a loader's error may have
                // been told in between.
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, getPlaybackState());
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    public int getPlaybackState() {
        synchronized (lock) {
            return state;
        }
    }

    public void stop() {
        synchronized (lock) {
            cancelLoader();
        }
        changeState(STATE_IDLE);
    }

    /** Ends reading and reporting; may be called from any thread. */
    public void release() {
        listeners.clear();
        synchronized (lock) {
            cancelLoader();
            updatePosition();
            state = STATE_IDLE;
        }
    }

    /** Moves the play position only; the source is not read again from there. */
    public void seekTo(long positionMs) {
        synchronized (lock) {
            this.positionMs = positionMs;
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    /** Returns the time spent ready and playing, counted from the last seek. */
    public long getCurrentPosition() {
        synchronized (lock) {
            updatePosition();
            return positionMs;
        }
    }

    /** Returns -1: the duration is unknown. */
    public long getDuration() {
        return -1;
    }

    public void sendMessage(MediaCodecAudioTrackRenderer target, int messageType, Object message) {
        // The message is handled at once on the caller's thread; the real player hands it to its
        // playback thread.
        target.handleMessage(messageType, message);
    }

    // Must hold lock.
    private void cancelLoader() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    // Must hold lock. Moves the played time into positionMs.
    private void updatePosition() {
        long now = SystemClock.elapsedRealtime();
        if (playWhenReady && state == STATE_READY) {
            positionMs += now - playingSinceMs;
        }
        playingSinceMs = now;
    }

    private void changeState(final int newState) {
        final boolean currentPlayWhenReady;
        synchronized (lock) {
            updatePosition();
            state = newState;
            currentPlayWhenReady = playWhenReady;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(currentPlayWhenReady, newState);
                }
            }
        });
    }

    /** Runs on the player's thread: applies what a loader found, unless that loader was cancelled. */
    private void onLoaderEvent(Loader from, int newState, IOException error) {
        synchronized (lock) {
            if (from != loader) {
                return;
            }
            if (newState != STATE_READY) {
                loader = null;
            }
        }
        if (error != null) {
            ExoPlaybackException exception = new ExoPlaybackException(error);
            for (Listener listener : listeners) {
                listener.onPlayerError(exception);
            }
        }
        changeState(newState);
    }

    private final class Loader extends Thread {
        private final SampleSource source;
        // Guarded by lock.
        private boolean cancelled;

        Loader(SampleSource source) {
            super("ExoPlayer loader");
            setDaemon(true);
            this.source = source;
        }

        /**
         * Must hold lock. A read in progress is not interrupted (closing a JDK http stream waits for
         * it anyway); the loader stops after it, unreported.
         */
        void cancel() {
            cancelled = true;
            lock.notifyAll();
        }

        @Override
        public void run() {
            try {
                byte[] buffer = source.newBuffer();
                boolean ready = false;
                InputStream in;
                for (int part = 0; (in = source.openPart(part)) != null; part++) {
                    try {
                        // Reading waits while paused, so a paused player never becomes ready. The
                        // real player keeps buffering ahead while paused.
                        while (awaitPlayWhenReady() && in.read(buffer) != -1) {
                            if (!ready) {
                                ready = true;
                                // Goes straight from preparing to ready on the first bytes read;
                                // unlike the real player, STATE_BUFFERING is never entered.
                                report(STATE_READY, null);
                            }
                        }
                    } finally {
                        closeQuietly(in);
                    }
                    if (!awaitPlayWhenReady()) {
                        return;
                    }
                }
                report(STATE_ENDED, null);
            } catch (IOException e) {
                report(STATE_IDLE, e);
            }
        }

        /** Waits while playback is paused; returns false once cancelled. */
        private boolean awaitPlayWhenReady() {
            synchronized (lock) {
                while (!playWhenReady && !cancelled) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        cancelled = true;
                    }
                }
                return !cancelled;
            }
        }

        private void report(final int newState, final IOException error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLoaderEvent(Loader.this, newState, error);
                }
            });
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
