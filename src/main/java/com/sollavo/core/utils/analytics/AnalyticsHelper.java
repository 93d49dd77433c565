/*
 * Static methods that turn each screen event into one info-level log line through Logger, putting
 * the URL, post type and position into the message; nothing leaves the device.
 */
package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * Reports the user's screen events; they are written to the log.
 */
public class AnalyticsHelper {

    public static void reportOpenWebActivity(String url) {
        Logger.logI("Analytics: open web activity " + url);
    }

    public static void reportCloseWebActivity() {
        Logger.logI("Analytics: close web activity");
    }

    public static void reportClosePost() {
        Logger.logI("Analytics: close post");
    }

    public static void reportOpenPostWithType(String type, int position) {
        Logger.logI("Analytics: open post of type " + type + " at " + position);
    }
}
