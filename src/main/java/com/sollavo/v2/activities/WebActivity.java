package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;

/**
 * Shows a web page, with its title in the action bar and a back arrow that closes it.
 */
public class WebActivity extends PlayerBaseActivity {

    /**
     * The extras' keys; they must match between getWebActivityIntent and onCreate.
     */
    private static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    private static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    private static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";

    /**
     * The intent that opens the url. The page has no drawer and no banners, so showMenuButton and
     * enableBanners change nothing here.
     */
    public static Intent getWebActivityIntent(Activity context, String url, String title,
                                              boolean allowLandscape, boolean showMenuButton, boolean enableBanners) {
        return new Intent(context, WebActivity.class)
            .putExtra(URL_KEY, url)
            .putExtra(TITLE_KEY, title)
            .putExtra(ALLOW_LANDSCAPE_KEY, allowLandscape);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        // Without the extra the page stays in portrait.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Comes after setContentView, which installs the action bar that receives the title.
        setToolbarTitle(getIntent().getStringExtra(TITLE_KEY));
        WebView webView = findViewById(R.id.webView);
        // Links open in this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // A missing URL extra gives loadUrl null.
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    /**
     * The theme's back arrow.
     */
    @Override
    protected int getNavigationResId() {
        TypedValue tv = new TypedValue();
        // true resolves references to the drawable's id. A theme without the attribute gives 0, so
        // no arrow.
        return getTheme().resolveAttribute(R.attr.homeAsUpIndicator, tv, true) ? tv.resourceId : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this page and goes back to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
