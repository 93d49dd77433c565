package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application object; keeps its context for code that has none of its own.
 */
public class SollavoApplication extends Application {
    private static SollavoApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return sInstance;
    }
}
