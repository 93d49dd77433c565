/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubePlayerSupportFragment (not served by any registry
 * reachable here): a player without video, shown as a dark box with the loaded id.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Plays no video: initialize ignores apiKey and always succeeds, and a load only shows the id as
 * text while posting made-up events, whereas the real fragment plays the video and can report
 * onInitializationFailure.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView mScreen;
    private String mShownId = "";

    /**
     * Hands a new player to the listener's onInitializationSuccess (wasRestored false), posted
     * to the main looper. Works before the fragment is attached.
     */
    public void initialize(String apiKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubePlayer player = new Player();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // wasRestored is always false here, even when the fragment comes back from saved
                // state, unlike the real player.
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A 16:9 box unless its height is fixed by the layout.
        mScreen = new TextView(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        mScreen.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
        mScreen.setTextColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mScreen.setGravity(Gravity.CENTER);
        mScreen.setText(mShownId);
        return mScreen;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mScreen = null;
    }

    private void show(String id) {
        mShownId = id;
        if (mScreen != null) {
            mScreen.setText(id);
        }
    }

    /** Reports the events of a load as if it played at once; each event is posted on its own. */
    private class Player implements YouTubePlayer {

        private static final int LOADING = 0;
        private static final int LOADED = 1;
        private static final int VIDEO_STARTED = 2;
        private static final int PLAYING = 3;
        private static final int PAUSED = 4;
        private static final int NOT_PLAYABLE = 5;

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private PlaybackEventListener mPlaybackListener;
        private PlayerStateChangeListener mStateListener;
        private boolean mReleased;
        private boolean mPlaying;

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            mPlaybackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkNotReleased();
            mStateListener = listener;
        }

        /** An id that is not 11 letters, digits, '-' or '_' ends in onError(NOT_PLAYABLE). */
        @Override
        public void loadVideo(String videoId) {
            checkNotReleased();
            // Whether a video is playable is judged from the id's format alone; nothing is
            // fetched.
            boolean playable = videoId != null && videoId.matches("[A-Za-z0-9_-]{11}");
            load(videoId, playable);
        }

        @Override
        public void loadPlaylist(String playlistId) {
            checkNotReleased();
            // Any playlist id, even null, counts as playable here.
            load(playlistId, true);
        }

        /** Reports onPaused if playing once the events posted before it have run. */
        @Override
        public void pause() {
            checkNotReleased();
            report(PAUSED, null);
        }

        /** Drops the events not yet reported. */
        @Override
        public void release() {
            checkNotReleased();
            mReleased = true;
            mHandler.removeCallbacksAndMessages(null);
        }

        private void checkNotReleased() {
            if (mReleased) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        private void load(String id, boolean playable) {
            report(LOADING, id);
            if (playable) {
                report(LOADED, id);
                report(VIDEO_STARTED, id);
                // Playback never ends here: onVideoEnded, onBuffering, onStopped, onSeekTo and
                // onAdStarted are never reported.
                report(PLAYING, id);
            } else {
                report(NOT_PLAYABLE, id);
            }
        }

        private void report(final int event, final String id) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event, id);
                }
            });
        }

        private void dispatch(int event, String id) {
            switch (event) {
                case LOADING:
                    mPlaying = false;
                    if (mStateListener != null) {
                        mStateListener.onLoading();
                    }
                    break;
                case LOADED:
                    show(id);
                    if (mStateListener != null) {
                        mStateListener.onLoaded(id);
                    }
                    break;
                case VIDEO_STARTED:
                    if (mStateListener != null) {
                        mStateListener.onVideoStarted();
                    }
                    break;
                case PLAYING:
                    mPlaying = true;
                    if (mPlaybackListener != null) {
                        mPlaybackListener.onPlaying();
                    }
                    break;
                case PAUSED:
                    if (mPlaying) {
                        mPlaying = false;
                        if (mPlaybackListener != null) {
                            mPlaybackListener.onPaused();
                        }
                    }
                    break;
                default:
                    if (mStateListener != null) {
                        mStateListener.onError(ErrorReason.NOT_PLAYABLE);
                    }
                    break;
            }
        }
    }
}
