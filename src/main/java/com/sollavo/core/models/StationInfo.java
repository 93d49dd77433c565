package com.sollavo.core.models;

import com.bralevio.v2.rc.R;

/**
 * The station this app plays.
 */
public class StationInfo {

    public int getLogoResourceId() {
        // The same bundled logo for every instance.
        return R.drawable.station_logo;
    }
}
