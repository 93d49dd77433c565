package com.sollavo.core.ui.ads;

import com.sollavo.core.clients.SollavoDataStore;

/**
 * Ad timing as the client features set it.
 */
public class AdsManager {

    /**
     * Milliseconds to wait between preroll requests.
     */
    public static long getAdTimeInterval() {
        // Read on every call, so new client features apply from the next request.
        return SollavoDataStore.getInstance().getClientFeatures().getAdTimeInterval();
    }
}
