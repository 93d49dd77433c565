package com.sollavo.v2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * A page of the drawer: its icon lists the pages of the client features, and choosing one opens
 * it.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity {

    protected abstract PageModel.Type getDrawerItemType();

    /**
     * The source of this page's content, as the client features give it.
     */
    protected String getPageSourceValue() {
        PageModel page = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
        // Null when the client features have no page of this type.
        return page != null ? page.getSource() : null;
    }

    @Override
    protected int getNavigationResId() {
        return R.drawable.ic_drawer;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation button opens the drawer instead of going up.
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openDrawer() {
        // The same list feeds the titles and the click listener, so "which" indexes the pages as
        // they were shown.
        final ArrayList<PageModel> pages = SollavoDataStore.getInstance().getClientFeatures().getPages();
        String[] titles = new String[pages.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = pages.get(i).getTitle();
        }
        new AlertDialog.Builder(this)
            .setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPage(pages.get(which).getType());
                }
            })
            .show();
    }

    /**
     * Opens the page of that type, unless it is this one.
     */
    protected void openPage(PageModel.Type type) {
        // A null type or this page's own type does nothing. Every type other than VIDEOS opens
        // HomeActivity.
        if (type != null && type != getDrawerItemType()) {
            Class<?> page = type == PageModel.Type.VIDEOS ? VideosActivityOld.class : HomeActivity.class;
            startActivity(new Intent(this, page), null, true, false);
        }
    }
}
