/*
 * Builds and at once shows a dialog with two number pickers, hours from 0 to 6 and minutes in
 * steps of 10 from 0 to 50, and reports the chosen delay in milliseconds. The start button sends
 * the pickers' values through parseTime to onTimeSelected, and cancelling calls onCancel. No
 * reference to the dialog is kept after construction.
 */
package com.sollavo.v2.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.concurrent.TimeUnit;

/**
 * Dialog to set the timer to stop playing after a couple of min/hours
 */

public class SleepTimerDialog {

    public interface OnTimeSelectedListener {
        public void onTimeSelected(long millis);

        public void onCancel();
    }

    private static final int MAX_HOURS = 6;
    /**
     * Counts minute steps, not minutes: indexes 0 to 5 display as 0, 10, ..., 50, each padded to
     * width two by %2d.
     */
    private static final int NUM_MINUTES = 6;

    public SleepTimerDialog(Context context, final OnTimeSelectedListener listener){
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_sleep_timer,null,false);
        final NumberPicker npHours = v.findViewById(R.id.npHours);
        final NumberPicker npMinutes = v.findViewById(R.id.npMinutes);

        npHours.setMinValue(0);
        npHours.setMaxValue(MAX_HOURS);

        final String[] hValues = new String[MAX_HOURS+1];
        for (int i = 0; i <= MAX_HOURS; i++){
            hValues[i] = String.format("%2d",i);
        }
        npHours.setDisplayedValues(hValues);
        npHours.setValue(0);

        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(NUM_MINUTES-1);

        final String[] mValues = new String[NUM_MINUTES];
        for (int i = 0; i < NUM_MINUTES; i++){
            mValues[i] = String.format("%2d",i*10);
        }
        npMinutes.setDisplayedValues(mValues);
        // Index 3 makes 30 minutes the default.
        npMinutes.setValue(3);

        String startLabel = LocaleUtils.getInstance().getString(context.getString(R.string.timer_start));

        // The context must be an Activity, or the cast throws; if it is finishing, no dialog
        // appears and neither listener method is called.
        if (!((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(startLabel ,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onTimeSelected(parseTime(npHours.getValue(),npMinutes.getValue()));
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (listener != null)
                                listener.onCancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Turns the picker index into minutes by multiplying by 10; e.g. 2 hours and index 3 give
     * 7,200,000 + 1,800,000 = 9,000,000 ms.
     */
    private long parseTime(int hours, int minuteIndex){
        long h = TimeUnit.HOURS.toMillis(hours);
        long m = TimeUnit.MINUTES.toMillis(minuteIndex*10);
        return h+m;
    }
}
