package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * The app's texts and the layout direction of the current locale.
 */
public class LocaleUtils {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final LocaleUtils sInstance = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return sInstance;
    }

    /**
     * Texts come already localised from the resources, so they are returned as they are.
     */
    public String getString(String string) {
        return string;
    }

    public String getString(int resId) {
        // Resolved through the application context, so the app's current configuration applies.
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        return getString(context.getString(resId));
    }

    public boolean isRtlLocale() {
        // Locale.getDefault() is read on each call, so a locale change shows from the next call.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
