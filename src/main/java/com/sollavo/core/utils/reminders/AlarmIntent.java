/*
 * Builds an explicit intent for AlarmReceiver that carries an alarm's identifier and time as
 * string extras under the two public keys.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast that AlarmReceiver gets when an alarm fires.
 */
public class AlarmIntent extends Intent {
    /**
     * The receiver has to read the extras back with these same keys.
     */
    public static final String IDENTIFIER_KEY = "IDENTIFIER_KEY";
    public static final String TIME_KEY = "TIME_KEY";

    public AlarmIntent(Context context, String identifier, String time) {
        super(context, AlarmReceiver.class);
        putExtra(IDENTIFIER_KEY, identifier);
        putExtra(TIME_KEY, time);
    }
}
