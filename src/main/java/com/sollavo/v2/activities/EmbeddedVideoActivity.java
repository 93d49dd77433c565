package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;

/**
 * Plays a YouTube video or playlist from a URL and stops the app's own playback while the video
 * plays. Unplayable videos are sent to WebActivity instead.
 */
public class EmbeddedVideoActivity extends PlayerBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    protected boolean mShowDrawerButton;

    protected String mUrl;

    private KissActionBar actionBar;
    private TextView descriptionTextView;

    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    private YouTubePlayer mYouTubePlayer;

    private YouTubePlayerFragment mYouTubePlayerFragment;

    private static final String TAG = EmbeddedVideoActivity.class.getSimpleName();



    /**
     * Override to be notified of fetch failure.
     * @param notificationName Notification name.
     * @param error Exception object.
     */
    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {

    }

    /**
     * Override to be notified of successful fetch.
     * @param notificationName Notification name.
     * @param model Loaded model.
     */
    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {

    }

    /**
     * Remove the error message from the error container.
     */
    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();

    }

    /**
     * Show the error container with the provided error message.
     *
     * @param errorMessage Error message.
     */
    @Override
    protected void showErrorMessage(String errorMessage) {
        super.showErrorMessage(errorMessage);
    }

    /**
     * Retry request for the main model. This happens usually after the error container is shown with
     * the retry button visible.
     */
    @Override
    protected void retryMainModelRequest() {

    }

    /**
     * Refresh the fields displayed with the data provided. Nothing is refreshed in this activity.
     *
     * @param showModel Show model.
     * @param songModel Song model.
     * @param liveStatus True if live stream is playing.
     */
    @Override
    protected void refreshPage(ShowModel showModel, SongModel songModel, boolean liveStatus) {

    }

    /**
     * Defines the "hamburger" menu icon or the standard back arrow icon
     *
     * @return (resource id) The resource id of the back arrow or the hamburger drawable.
     */
    @Override
    protected int getNavigationResId() {

        int drawableResId = 0;
        // With the drawer button the hamburger icon is shown. Otherwise the theme's up arrow is
        // used, and 0 is returned if the theme does not define one.
        if (mShowDrawerButton) {
            drawableResId = R.drawable.ic_drawer;
        } else {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true)) {
                drawableResId = tv.resourceId;
            }
        }

        return drawableResId;
    }

    /**
     * Handles menu item selection.
     *
     * @param item (MenuItem) The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Home closes the screen only in back-arrow mode; in drawer mode the superclass handles
        // it.
        if (!mShowDrawerButton && item.getItemId() == android.R.id.home)
        {
            finish();
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns an intent with extras containing the required information for starting an embedded
     * video activity.
     *
     * @param context Context.
     * @param url Url of the video to play.
     * @param title Title to display in the toolbar.
     * @param summary Summary to display below the video.
     * @param allowsLandscape True if screen orientation is allowed to change.
     * @param showMenuButton True if the hamburger button should be displayed, otherwise the back arrow is shown.
     * @param enableBanners True if banner ads should be enabled.
     * @return Intent containing all the necessary extras.
     */
    public static Intent getEmbeddedActivityIntent(Activity context, String url, String title, String summary,
                                             boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {

        Intent intent = new Intent(context, EmbeddedVideoActivity.class);

        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(EmbeddedVideoActivity.SHOW_MENU_BUTTON_KEY, showMenuButton);

        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }
        if (summary != null) {
            intent.putExtra(SUMMARY_KEY, summary);
        }

        // The banner flag uses the key read by the base activity, not one of this class's keys.
        intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);

        return intent;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

        try {

            mYouTubePlayer = youTubePlayer;

            mYouTubePlayer.setPlaybackEventListener(this);

            mYouTubePlayer.setPlayerStateChangeListener(this);

            // An empty or missing URL falls back to a fixed default video.
            if ((mUrl == null) || (TextUtils.isEmpty(mUrl)))
                mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";

            // A restored player keeps its own state, so content is loaded only on a fresh
            // initialization.
            if (!wasRestored) {

                if (mUrl.lastIndexOf("list=") != -1) {

                    String playlistID = Uri.parse(mUrl).getQueryParameter("list");
                    mYouTubePlayer.loadPlaylist(playlistID);

                } else {

                    // The "v" parameter is the video ID; a short link without it ends in the ID.
                    Uri uri = Uri.parse(mUrl);
                    String videoID = uri.getQueryParameter("v") != null ? uri.getQueryParameter("v") : uri.getLastPathSegment();
                    mYouTubePlayer.loadVideo(videoID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

        Logger.logD("Error to init youtube player");
    }

    /**
     * Pauses the embedded video when the play button is tapped.
     */
    @Override
    public void onPlayTapped() {

        super.onPlayTapped();

        try {

            if (mYouTubePlayer != null) {

                // The player may throw IllegalStateException once released, so the error is caught
                // here.
                mYouTubePlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The drawer flag is read before super.onCreate, because the base setup may call
        // getNavigationResId, which depends on it.
        mShowDrawerButton = getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embedded_video_activity);

        actionBar = findViewById(R.id.embeddedVideoKissActionBar);
        descriptionTextView = findViewById(R.id.embeddedVideoTextView);

        // The layout must be set and the views looked up before this call, since it writes to
        // descriptionTextView.
        manageIntent();
    }

    /**
     * Reports the opening of the activity to analytics.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsHelper.reportOpenWebActivity(mUrl);
    }

    /**
     * Handling of the view was paused by another activity coming into foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        AnalyticsHelper.reportCloseWebActivity();
    }

    /**
     * Run task for managing orientation change and the title.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replacing the stored intent lets manageIntent read the new extras instead of the ones
        // from the first launch.
        setIntent(intent);

        manageIntent();
    }

    /**
     * Manages the orientation and title of the action bar along with the video player content.
     */
    private void manageIntent() {

        boolean allowLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);
        if (!allowLandscape) {
            // The orientation is only ever locked here; when landscape is allowed, an earlier
            // portrait lock is left as it is.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String title = getIntent().getStringExtra(TITLE_KEY);
        setToolbarTitle(title);

        String summary = getIntent().getStringExtra(SUMMARY_KEY);

        // When there is no summary, the title is shown below the video instead.
        if (!TextUtils.isEmpty(summary)) {
            descriptionTextView.setText(summary);
        } else {
            descriptionTextView.setText(title);
        }

        mUrl = getIntent().getStringExtra(URL_KEY);

        Logger.logE(String.format("Web activity url [%s]", mUrl));
        Log.d(TAG, "url: " + mUrl);

        PlayerYouTubeFrag playerFrag = PlayerYouTubeFrag.newInstance(mUrl);
        // The fragment is replaced on each new intent, so the previous player fragment is dropped.
        getSupportFragmentManager().beginTransaction().replace(R.id.youtube_container, playerFrag).commitAllowingStateLoss();
        // Initialization starts a new player. The callback then sets mYouTubePlayer to the new
        // instance without releasing the old one.
        playerFrag.init(this);
    }

    @Override
    protected void onDestroy()
    {
        // The player is released and set to null before super.onDestroy, so later callbacks do not
        // reach a released instance.
        if(mYouTubePlayer != null){
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }

        super.onDestroy();

    }

    @Override
    public void onPlaying() {

        try {

            // The app's own stream is stopped once the video starts playing, so the two never play
            // at the same time.
            if (PlaybackService.getInstance().isPlaying()) {

                PlaybackServiceHelper.stop(this);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onBuffering(boolean isBuffering) {

    }

    @Override
    public void onSeekTo(int newPositionMillis) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String videoId) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

        //Redirect not playable videos to webview.
        if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {

            String message = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            Intent intent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);

            // The activity is finished before the web view starts, so Back from the web view does
            // not return to the failed player.
            finish();

            startActivity(intent, null, true, false);
        }
    }

    public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment {

        public static PlayerYouTubeFrag newInstance(String url) {

            PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();

            Bundle bundle = new Bundle();

            bundle.putString("url", url);

            playerYouTubeFrag.setArguments(bundle);

            return playerYouTubeFrag;
        }

        private void init(YouTubePlayer.OnInitializedListener initializedListener) {
            initialize(YOUTUBE_API_KEY, initializedListener);
        }
    }

}
