/*
 * Frames every player screen. setContentView wraps the subclass layout in the shared frame, wires
 * the retry and play buttons, and installs the first KissActionBar it finds. Between onResume and
 * onPause the screen listens to playback broadcasts and to the store's current show and playing
 * songs notifications. Both feed the protected hooks that subclasses override. The play button
 * acts on mPlaybackState, which only updatePlaybackState writes. setContentView must run before
 * onResume, because updatePlaybackState and refreshLive use the views it looks up.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.SleepTimerDialog;
import com.bralevio.v2.rc.R;

/**
 * The screens' base: the screen's KissActionBar as the action bar, an error line with a retry
 * button, and the player bar, whose button plays the current show or pauses. The screen learns of
 * the current show and song through refreshPage, and of playback through onPlaybackStateChanged.
 * Their menu sets the sleep timer.
 */
public abstract class PlayerBaseActivity extends FragmentActivity implements DataStore.ModelsListener {

    /**
     * The handler is static and runs on the main looper, so one sleep timer is shared by all
     * player screens and outlives the screen that set it.
     */
    private static final Handler SLEEP_TIMER = new Handler(Looper.getMainLooper());
    private static final Runnable SLEEP = new Runnable() {
        @Override
        public void run() {
            // The static runnable holds no screen, so it stops playback through the application
            // context.
            PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
        }
    };

    private View mErrorContainer;
    private TextView mErrorText;
    private ImageButton mPlayButton;
    private TextView mPlayerTitle;
    /**
     * The state stays INITIAL until the first update, so a tap before any state is known starts
     * the current show.
     */
    private PlaybackService.PlaybackState mPlaybackState = PlaybackService.PlaybackState.INITIAL;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra is cast to PlaybackState and handled like the one read in onResume.
            updatePlaybackState((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
        }
    };

    /**
     * Puts the screen's layout in the frame of the player screens.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The frame layout becomes the content, and the subclass layout is inflated into
        // playerBaseContent and attached at once.
        super.setContentView(R.layout.player_base_activity);
        ViewGroup content = findViewById(R.id.playerBaseContent);
        getLayoutInflater().inflate(layoutResID, content, true);

        mErrorContainer = findViewById(R.id.errorContainer);
        mErrorText = findViewById(R.id.errorText);
        mPlayButton = findViewById(R.id.playerBarButton);
        mPlayerTitle = findViewById(R.id.playerBarTitle);
        // Retry hides the error line before asking the subclass to request again, so a new failure
        // can show it anew.
        findViewById(R.id.errorRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorContainer();
                retryMainModelRequest();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayTapped();
            }
        });

        // Only the subclass part of the layout is searched; with no KissActionBar there, the
        // elevation and navigation icon are skipped.
        KissActionBar actionBar = findActionBar(content);
        if (actionBar != null) {
            setActionBar(actionBar);
            actionBar.setElevation(getToolbarElevation());
            int navigationResId = getNavigationResId();
            // 0 means no icon and is the default, so the up arrow shows only for subclasses that
            // override getNavigationResId.
            if (navigationResId != 0) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeAsUpIndicator(navigationResId);
            }
        }
    }

    /**
     * Searches depth-first in child order, the view itself included, and returns the first
     * KissActionBar met, or null when the tree has none.
     */
    private static KissActionBar findActionBar(View view) {
        if (view instanceof KissActionBar) {
            return (KissActionBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                KissActionBar found = findActionBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts arrive only while the screen is resumed, so the state is read from the
        // running service right after registering; with no service the bar shows INITIAL.
        registerReceiver(mStateReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        PlaybackService service = PlaybackService.getInstance();
        updatePlaybackState(service != null ? service.getPlaybackState() : PlaybackService.PlaybackState.INITIAL);
        // The listeners are kept only while the screen is resumed; onPause removes the same two
        // notifications.
        SollavoDataStore.getInstance().registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        // Shows a current show the store already holds, without waiting for a notification.
        if (SollavoDataStore.getInstance().getCurrentShow() != null) {
            refreshLive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This mirrors the register call in onResume; unregistering a receiver that is not
        // registered throws, so the two calls must stay paired.
        unregisterReceiver(mStateReceiver);
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
    }

    private void updatePlaybackState(PlaybackService.PlaybackState state) {
        mPlaybackState = state;
        // LOADING counts as playing: while a stream loads, the button shows pause and a tap pauses
        // it.
        boolean playing = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        mPlayButton.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        mPlayButton.setContentDescription(LocaleUtils.getInstance().getString(this, playing ? R.string.pause : R.string.play));
        // The hook runs after the button is updated, for every state, including the one read in
        // onResume.
        onPlaybackStateChanged(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return true;
    }

    /**
     * The sleep timer item opens SleepTimerDialog; the chosen time, counted from then, stops
     * playback. A new choice replaces the previous one; cancelling keeps it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.sleepTimerMenuItem) {
            return super.onOptionsItemSelected(item);
        }
        new SleepTimerDialog(this, new SleepTimerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(long millis) {
                // Removing the pending stop first makes a new choice replace the old one: choosing
                // 1,800,000 ms stops playback 30 minutes from then, whatever was set before.
                SLEEP_TIMER.removeCallbacks(SLEEP);
                SLEEP_TIMER.postDelayed(SLEEP, millis);
            }

            @Override
            public void onCancel() {
            }
        });
        return true;
    }

    /**
     * Plays the current show, resumes what is paused, or pauses what plays.
     */
    public void onPlayTapped() {
        // The states are checked in this order: PLAYING or LOADING pauses, PAUSED resumes, and any
        // other state plays the store's current show. With no current show, a tap does nothing.
        if (mPlaybackState == PlaybackService.PlaybackState.PLAYING || mPlaybackState == PlaybackService.PlaybackState.LOADING) {
            PlaybackServiceHelper.pause(this);
        } else if (mPlaybackState == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else if (SollavoDataStore.getInstance().getCurrentShow() != null) {
            PlaybackServiceHelper.play(this, SollavoDataStore.getInstance().getCurrentShow(), null);
        }
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Only the two live notifications refresh the player bar; every notification, these
        // included, then reaches notifiedModelFetched.
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName) || SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(notificationName)) {
            refreshLive();
        }
        notifiedModelFetched(notificationName, model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        // Failures leave the player bar alone; a subclass decides what to show, for instance
        // through showErrorMessage.
        notifiedModelFetchFailed(notificationName, error);
    }

    /**
     * Shows the current show in the player bar and hands it to the screen with the song on air.
     */
    private void refreshLive() {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        SongModel song = songs != null ? songs.getCurrentSong() : null;
        // A null show keeps the previous title, but refreshPage is still called with null.
        if (show != null) {
            mPlayerTitle.setText(show.getName());
        }
        // liveStatus is false whenever no playing songs have been fetched.
        refreshPage(show, song, songs != null && songs.getIsLive());
    }

    protected void notifiedModelFetched(String notificationName, Object model) {
    }

    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    /**
     * Empty by default: unless a subclass overrides this, the retry button only hides the error
     * line.
     */
    protected void retryMainModelRequest() {
    }

    /**
     * The current show or song changed; liveStatus tells whether the song is on air now. Either
     * may be null until fetched.
     */
    protected void refreshPage(ShowModel show, SongModel song, boolean liveStatus) {
    }

    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    protected void showErrorMessage(String message) {
        mErrorText.setText(message);
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        mErrorContainer.setVisibility(View.GONE);
    }

    /**
     * The navigation icon of the action bar, or 0 for none.
     */
    protected int getNavigationResId() {
        return 0;
    }

    protected float getToolbarElevation() {
        // Returns 4 dp in pixels: at density 2.0 this is 8 px.
        return 4 * getResources().getDisplayMetrics().density;
    }

    protected void setToolbarTitle(String title) {
        // Without an action bar, the activity title is set instead.
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Starts the screen; without animation it appears at once, and finishCurrent closes this one.
     */
    protected void startActivity(Intent intent, Bundle options, boolean animate, boolean finishCurrent) {
        startActivity(intent, options);
        if (!animate) {
            // This runs right after startActivity, so zero animations replace this transition.
            overridePendingTransition(0, 0);
        }
        if (finishCurrent) {
            // The screen finishes only after the next one is started, so the new screen is
            // launched from this one.
            finish();
        }
    }
}
