/*
 * Static helpers that pass a message to android.util.Log at debug, error, verbose, warning or info
 * level, each time under the same tag.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * Writes the app's messages to the Android log under one tag.
 */
public class Logger {
    /**
     * Filtering the log by this tag shows every message the app writes through these methods.
     */
    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logV(String message) {
        Log.v(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logI(String message) {
        Log.i(TAG, message);
    }
}
