/*
 * Waits for the client features notification, then opens HomeActivity when they arrive or closes
 * with a toast when they fail. The listener is held only while the screen is resumed, so a paused
 * splash neither opens home nor closes.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The launcher: shows the station logo while the client features load, then opens the home page.
 */
public class SplashActivity extends Activity implements DataStore.ModelsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        // The whole screen is this single ImageView showing the current station's logo.
        logo.setImageResource(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId());
        setContentView(logo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        // Registering first and then resending makes the store deliver the features again even if
        // an earlier fetch finished, so returning to the splash still leads on.
        SollavoDataStore.getInstance().resend(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // The model is not read: its arrival alone opens home, and finish takes the splash off the
        // back stack.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Without the client features the app can't run: it says so and closes.
     */
    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        Toast.makeText(this, LocaleUtils.getInstance().getString(this, R.string.connection_error_message), Toast.LENGTH_LONG).show();
        finish();
    }
}
