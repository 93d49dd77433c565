/*
 * Keeps the location last given to setCurrentLocation in a static field, which RecordEventRequest
 * reads when it builds its body, and tells whether the active network is Wi-Fi.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The last known location, kept for the requests, and the connection type.
 */
public class Utils {
    /**
     * Null until first set; request bodies then leave out latitude and longitude.
     */
    private static Location sCurrentLocation;

    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }

    public static Location getCurrentLocation() {
        return sCurrentLocation;
    }

    public static boolean areWeWifi() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False with no active network, with one not yet connected, or with any type but Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
