/*
 * Lists the server's tiles under a blurred HeroView header. onResume subscribes to the tiles
 * notification and shows the stored tiles at once when there are any. A later fetch arrives
 * through notifiedModelFetched, a failure shows an error message, and the retry action asks for
 * the tiles again. onPause unsubscribes. A click on a row goes to openTile, and refreshPage puts
 * the show or song into the hero.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.models.TilesModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.view.HeroView;
import com.bralevio.v2.rc.R;

/**
 * The home page of the drawer: the hero with the current show or the live song, then the
 * server's tiles.
 */
public class HomeActivity extends DrawerBaseActivity {

    private HeroView mHero;
    private ArrayAdapter<TileModel> mTiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        mHero = new HeroView(this);
        mHero.setBlurBackground(true);
        // Without the getView override, text1 would show the tile's toString; the override writes
        // the title and subtitle into the two lines of the row.
        mTiles = new ArrayAdapter<TileModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TileModel tile = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(tile.getTileTitle(getContext()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(tile.getTileSubtitle());
                return row;
            }
        };
        ListView list = findViewById(R.id.homeTiles);
        // The header counts as position 0 and cannot be clicked, so the click listener reads tiles
        // through parent.getItemAtPosition, which accounts for the header, not through the
        // adapter's own index.
        list.addHeaderView(mHero, null, false);
        list.setAdapter(mTiles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTile((TileModel) parent.getItemAtPosition(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before the getTiles call means a fetch that it starts cannot finish before
        // this page listens for it.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.TILES_NOTIFICATION);
        TilesModel tiles = SollavoDataStore.getInstance().getTiles(false);
        // A null result leaves the list as it was until the notification arrives.
        if (tiles != null) {
            showTiles(tiles);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.TILES_NOTIFICATION);
    }

    private void showTiles(TilesModel tiles) {
        // Replaces the list rather than appending, so a repeated notification does not duplicate
        // tiles.
        mTiles.clear();
        mTiles.addAll(tiles.getTiles());
    }

    /**
     * A tile with a show plays it with the tile's source, a tile naming a page opens it, a
     * launch-app tile opens its app when installed, and the others open their click URL.
     */
    private void openTile(TileModel tile) {
        if (tile.getShow() != null) {
            if (tile.getSource() != null) {
                // PlaybackService follows an episode with the next of the source's podcast posts
                // it finds in the data store, so they are fetched now.
                SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, tile.getSource(), false);
            }
            PlaybackServiceHelper.play(this, tile.getShow(), tile.getSource());
        } else if (tile.getPageType() != null) {
            openPage(tile.getPageType());
        } else {
            Intent intent = null;
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher activity, and the tile then falls back to its click URL.
            if (tile.getType() == TileModel.Type.LAUNCH_APP) {
                intent = getPackageManager().getLaunchIntentForPackage(tile.getPackageName());
            }
            if (intent == null) {
                intent = WebActivity.getWebActivityIntent(this, tile.getClickUrl(), tile.getTitle(), false, false, false);
            }
            startActivity(intent, null, true, false);
        }
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        // Other notification names are ignored here.
        if (SollavoDataStore.TILES_NOTIFICATION.equals(notificationName)) {
            hideErrorContainer();
            showTiles((TilesModel) model);
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        if (SollavoDataStore.TILES_NOTIFICATION.equals(notificationName)) {
            showErrorMessage(LocaleUtils.getInstance().getString(this, R.string.connection_error_message));
        }
    }

    @Override
    protected void retryMainModelRequest() {
        // Unlike onResume this passes true; its result still arrives through the notification
        // handlers, since the page is registered while resumed.
        SollavoDataStore.getInstance().getTiles(true);
    }

    /**
     * The live song while one is on air, otherwise the current show.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean liveStatus) {
        // The song wins only when the status is live and a song is given; with neither a live song
        // nor a show, the hero keeps what it showed before.
        if (liveStatus && song != null) {
            mHero.setSong(song);
        } else if (show != null) {
            mHero.setShow(show);
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }
}
