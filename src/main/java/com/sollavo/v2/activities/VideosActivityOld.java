/*
 * Shows a list of video posts on two swipeable tabs: one in the order the data store delivers
 * them, one grouped into letter sections by title. The activity registers for data-store
 * notifications while resumed, using a key made of the notification type plus the page source
 * value. Cached posts are pushed into the shared `_videos` field through `setVideos`, which tells
 * both list adapters through `MyPagerAdapter.update`. Pull-to-refresh asks the store for posts
 * again, and the answer comes back through `notifiedModelFetched`. Tapping a cell stops audio
 * playback and opens the post's URL in an embedded player or a web page.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.view.VideoCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps one posts model in `_videos` that both tab adapters read, so the two lists always reflect
 * the same fetch.
 */
public class VideosActivityOld extends DrawerBaseActivity {

    /**
     * Created in `onCreate` and used by `setVideos` and the notification callbacks, so those must
     * not run before `onCreate`.
     */
    private MyPagerAdapter mPagerAdapter;
    /**
     * Hidden by `setVideos` once posts arrive; nothing here shows it again.
     */
    private View mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logD("V onCreate");
        setContentView(R.layout.videos_activity);

        ViewPager viewPager = findViewById(R.id.pager);
        // The pager adapter builds both pages in its constructor, so it must exist before
        // `setAdapter` and before `setCurrentItem`.
        mPagerAdapter = new MyPagerAdapter(viewPager);
        viewPager.setAdapter(mPagerAdapter);
        // In an RTL locale the time-ordered list sits at index 1, so this opens on that list, as
        // index 0 does in other locales.
        if (LocaleUtils.getInstance().isRtlLocale()){
            viewPager.setCurrentItem(1);
        }
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        mProgressBar = findViewById(R.id.loadingProgressBar);
    }

    @Override
    protected void onResume() {
        Logger.logD("V onResume");
        super.onResume();
        // The listener key must match the one used in `onPause`, `notifiedModelFetched` and
        // `retryMainModelRequest`, or the callbacks would be missed or never removed.
        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + this.getPageSourceValue());
        // Shows whatever the store already has at once. `setVideos` ignores null and an equal
        // model, so repeated resumes don't rebuild the lists needlessly.
        setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        AnalyticsHelper.reportClosePost();
    }

    @Override
    protected void onPause() {
        Logger.logD("V onPause");
        super.onPause();
        // Unregistering with the same key means fetch callbacks reach this activity only while it
        // is resumed.
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + this.getPageSourceValue());
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.VIDEOS;
    }

    /**
     * Joined with `getPageSourceValue()` to form the notification key. Subclasses can override
     * this together with `getContentType`.
     */
    protected String getNotificationType() {
        return "VIDEO_POSTS_NOTIFICATION";
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }

    @Override
    protected void onStop() {
        Logger.logD("V onStop");
        AnalyticsHelper.reportClosePost();
        super.onStop();
    }

    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean broadcasting) {

    }

    @Override
    protected float getToolbarElevation() {
        return 0.0f;
    }

    @Override
    protected void notifiedModelFetched(String notificationId, Object model) {
        Logger.logD("V modelFetched");
        // Only the notification for this page's key is handled. Others are ignored.
        if ((getNotificationType() + this.getPageSourceValue()).equals(notificationId)) {
            setVideos((PostsModel) model);
            // Stops the spinner on both pages, since either page may have started the refresh.
            mPagerAdapter.setRefreshing(false);
            // The error shows when the fetched model has no posts, even if `setVideos` skipped it
            // as equal to the current one.
            if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
                showErrorMessage(getResources().getString(R.string.generic_content_error_message));
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationId, Throwable error) {
        Logger.logD("V modelFetchFailed");
        // Unlike the success path, this reacts to any failed notification id. The error appears
        // only if nothing was loaded before, so existing content stays visible after a failed
        // refresh.
        mPagerAdapter.setRefreshing(false);
        if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0) {
            showErrorMessage(getResources().getString(R.string.connection_error_message));
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
        Logger.logD("V PlaybackStateChanged");
    }

    @Override
    protected void retryMainModelRequest() {
        // Re-sends the request under the same key, so the result arrives through
        // `notifiedModelFetched`.
        SollavoDataStore.getInstance().resend(getNotificationType() + this.getPageSourceValue());
    }

    @Override
    protected void showErrorMessage(String message) {
        super.showErrorMessage(message);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }

    /**
     * Applied to each newly created cell in both adapters. Reused cells keep the ratio they were
     * given on creation.
     */
    protected float getImageRatio() {
        return 1.42f;
    }

    protected void onPostClicked(final PostModel post, View view) {

        final String titleStr = post.getTitle();
        final String bodyStr = post.getSummary();

        // Stops playback before leaving, so audio does not keep running under the video.
        PlaybackServiceHelper.stop(getApplicationContext());

        // With the YouTube app present, the URL opens in the embedded player. Otherwise it opens
        // in a web activity with the same URL.
        if (YouTubeIntents.isYouTubeInstalled(this)) {
            Intent intent = EmbeddedVideoActivity.getEmbeddedActivityIntent(this, post.getClickURL(), titleStr, bodyStr, false,  false, false);
            startActivity(intent, null, true, false);
        }
        else
        {
            Intent intent = WebActivity.getWebActivityIntent(this, post.getClickURL(), null, false , false, false);
            startActivity(intent, null, true, false);
        }
    }


    /**
     * Lists the posts in the order held by the model's own list. No sorting happens here.
     */
    private class TimedVideosListAdapter extends BaseAdapter implements Updatable {

        /**
         * Holds the model's list object itself, not a copy, so the alphabetical adapter must not
         * reorder that list.
         */
        private ArrayList<PostModel> _sortedVideos;
        private Context _context;

        public TimedVideosListAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 until the first non-null model arrives, so the empty view shows.
            return _sortedVideos != null ? _sortedVideos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return _sortedVideos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled view is reused and only reconfigured. A new cell is created only when
            // none is offered.
            VideoCellView videoView = (VideoCellView) view;
            final PostModel post = _sortedVideos.get(position);

            if (videoView == null) {
                videoView = new VideoCellView(_context);
                videoView.setImageRatio(getImageRatio());
            }

            videoView.configure(post);
            // The listener is replaced on every bind, so it captures the post and position
            // currently shown in this cell.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.reportOpenPostWithType(post.getType() , position);
                    onPostClicked(post, view);
                }
            });

            return videoView;
        }


        void setVideos(PostsModel videos) {
            // A null model leaves the previous list in place.
            if (videos != null) {
                _sortedVideos = videos.getPosts();
            }
        }

        @Override
        public void onUpdated() {
            // Reads the activity's shared `_videos` field, so `setVideos` must store the model
            // before `update` is called.
            setVideos(_videos);
            notifyDataSetChanged();
        }
    }

    /**
     * Groups posts into sections keyed by the first letter of the title, after leading characters
     * outside the regex's letter ranges are removed. `_sectionNames` runs parallel to the sections
     * list passed to `setSections`.
     */
    private class VideosAlphabetListAdapter extends SectionsListViewAdapter implements VideosActivityOld.Updatable {

        /**
         * Matches the run of leading characters that are not ASCII letters or in the escaped
         * Unicode range, so titles like "3 Apples" are filed under 'A'.
         */
        private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";
        private ArrayList<String> _sectionNames;
        private Context _context;

        public VideosAlphabetListAdapter(Context context) {
            Logger.logD("V Adapter constructor");
            _context = context;
            _sectionNames = new ArrayList<String>();
        }

        public void onVideosUpdated() {
            Logger.logD("V adapter onVideosUpdated");
            if (_sectionNames != null) {
                // Section names are rebuilt from scratch each update, so old headers don't pile
                // up.
                _sectionNames.clear();
            }

            if (_videos != null) {
                ArrayList<PostModel> posts = _videos.getPosts();
                if (posts != null) {

                    // The posts are copied before sorting because the timed adapter holds the same
                    // list object, and sorting it in place would reorder the other tab.
                    ArrayList<PostModel> sortedPosts = new ArrayList<PostModel>();
                    for (PostModel post : posts) {
                        sortedPosts.add(post);
                    }

                    // The comparison is case-sensitive `String.compareTo`, so uppercase titles
                    // sort before lowercase ones. For example, "Avocado" comes before "banana".
                    Collections.sort(sortedPosts, new Comparator<PostModel>() {
                        @Override
                        public int compare(PostModel lhs, PostModel rhs) {
                            String leftName = lhs.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                            String rightName = rhs.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                            return leftName.compareTo(rightName);
                        }
                    });

                    // Put the videos into a per-character dictionary.
                    Map<Character, ArrayList<PostModel>> videosByPrefix = new HashMap<Character, ArrayList<PostModel>>();
                    for (PostModel video : sortedPosts) {
                        String title = video.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                        // A title that is empty after stripping, such as "123", falls into no
                        // section and is not shown on this tab.
                        if (title.length() > 0) {
                            Character prefix = title.charAt(0);
                            ArrayList<PostModel> currentPosts = videosByPrefix.get(prefix);
                            if (currentPosts == null) {
                                currentPosts = new ArrayList<PostModel>();
                                videosByPrefix.put(prefix, currentPosts);
                            }

                            currentPosts.add(video);
                        }
                    }

                    // Create a list of video sections to feed to the adapter.
                    ArrayList<ArrayList<PostModel>> videoSections = new ArrayList<ArrayList<PostModel>>();
                    // A `TreeSet` orders keys by char value. For titles "3 Apples", "Avocado" and
                    // "banana", this gives section 'A' with two posts, then 'b' with one, shown as
                    // "A" and "B".
                    SortedSet<Character> keys = new TreeSet<Character>(videosByPrefix.keySet());
                    for (Character key : keys) {
                        ArrayList<PostModel> currentPosts = videosByPrefix.get(key);

                        // Names are added in the same order as the sections, so `sectionIndex` in
                        // `getSectionView` points to the matching name.
                        _sectionNames.add(key.toString());
                        videoSections.add(currentPosts);
                    }

                    setSections(videoSections);
                }
            }
        }

        @Override
        public View getItemView(final Object object, View convertView, ViewGroup parent, final int index) {
            Logger.logD("V adapter getItemView");

            VideoCellView videoView = (VideoCellView) convertView;
            final PostModel post = (PostModel) object;

            if (videoView == null) {
                videoView = new VideoCellView(_context);
                videoView.setImageRatio(getImageRatio());
            }

            videoView.configure(post);
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // `index` is the value the section adapter passes in, and it is reported as is
                    // with the post's type.
                    AnalyticsHelper.reportOpenPostWithType(post.getType() , index);
                    onPostClicked(post, view);
                }
            });

            return videoView;
        }

        @Override
        public View getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
            Logger.logD("V adapter getSectionView");

            String sectionName = _sectionNames.get(sectionIndex);

            TextView textView;
            if (convertView == null) {

                // Alignment follows the locale and is set only when the header is inflated.
                // Recycled headers keep what they were given.
                textView = (TextView) (LayoutInflater.from(_context).inflate(R.layout.show_section_view, parent, false));
                if (LocaleUtils.getInstance().isRtlLocale()){
                    textView.setGravity(Gravity.RIGHT);
                }else {
                    textView.setGravity(Gravity.LEFT);
                }
            } else {
                textView = (TextView) convertView;
            }

            // Keys are stored in their original case, but headers are shown in uppercase, so 'a'
            // and 'A' sections both read "A".
            textView.setText(sectionName.toUpperCase());

            return textView;
        }

        @Override
        public void onUpdated() {
            onVideosUpdated();
            notifyDataSetChanged();
        }
    }

    /**
     * Builds both pages once and keeps them in `items`. The pager only attaches and detaches these
     * prebuilt views, and `Item` pairs each view with its adapter and tab title.
     */
    private class MyPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {
        final Item[] items = new Item[2];

        public MyPagerAdapter(ViewPager viewPager) {
            Context context = viewPager.getContext();
            CharSequence title;
            int index;

            title = LocaleUtils.getInstance().getString(getString(R.string.videos_timed_sort));
            // The time-ordered tab goes in slot 0, or slot 1 in RTL locales, so it sits on the
            // reading-start side either way.
            index = LocaleUtils.getInstance().isRtlLocale() ? 1 : 0;
            addList(viewPager, index, title, new TimedVideosListAdapter(context));

            title = LocaleUtils.getInstance().getString(getString(R.string.videos_alphabet_sort));
            index = LocaleUtils.getInstance().isRtlLocale() ? 0 : 1;
            addList(viewPager, index, title, new VideosAlphabetListAdapter(context));
        }

        private void addList(ViewPager viewPager, int index, CharSequence title, BaseAdapter listAdapter) {
            View contentView = LayoutInflater.from(viewPager.getContext()).inflate(R.layout.video_list, viewPager, false);
            ListView listView = contentView.findViewById(R.id.listView);
            listView.setAdapter(listAdapter);
            View empty = contentView.findViewById(R.id.emptyView);
            listView.setEmptyView(empty);
            SwipeRefreshLayout view = contentView.findViewById(R.id.swipeToRefresh);
            // Every page reports pull-to-refresh to this same adapter's `onRefresh`.
            view.setOnRefreshListener(this);
            // The cast holds because both list adapters built in the constructor implement
            // `Updatable`.
            items[index] = new Item(view, (Updatable) listAdapter, title);
        }

        public void update() {
            // Tells both lists to reread `_videos`. Both slots are filled by the constructor
            // before this can run.
            for (Item item: items) {
                item.adapter.onUpdated();
            }
        }

        public void setRefreshing(boolean isRefreshing) {
            for (Item item: items) {
                item.view.setRefreshing(isRefreshing);
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Item item = items[position];
            SwipeRefreshLayout view = item.view;
            // The stored `SwipeRefreshLayout` is added to the container and also returned as the
            // page key, which `isViewFromObject` compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            // Only the container drops the view. The `Item` keeps it, so the same page is re-added
            // later.
            container.removeView(view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items[position].title;
        }

        private class Item {
            SwipeRefreshLayout view;
            Updatable adapter;
            CharSequence title;

            public Item(SwipeRefreshLayout view, Updatable listAdapter, CharSequence title) {
                this.view = view;
                this.adapter = listAdapter;
                this.title = title;
            }
        }

        @Override
        public void onRefresh() {
            // Looks up this page's source from the client features. The result arrives through the
            // registered listener, which also stops the spinners.
            PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            // Passes `true` where `onResume` passes `false` for the same content type.
            SollavoDataStore.getInstance().getPosts(getContentType(), pageModel.getSource(), true);
        }
    }

    /**
     * The posts model shared by both tab adapters and by the empty-content checks in the
     * notification callbacks.
     */
    private PostsModel _videos;

    private void setVideos(PostsModel videos) {

        Logger.logD("V SetVideos");

        // Nothing happens for null or for a model equal to the one already held, which avoids
        // rebuilding the lists when the same data is delivered again.
        if (videos != null && !videos.equals(_videos)) {
            _videos = videos;
            // A model with no post list is still stored, but the lists, error view and progress
            // bar stay as they were.
            if (_videos.getPosts() != null) {
                mPagerAdapter.update();
                hideErrorContainer();
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets the pager adapter refresh either list without knowing its concrete adapter type.
     */
    protected interface Updatable {
        void onUpdated();
    }
}
