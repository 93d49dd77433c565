/*
 * Checks the two outcomes of SleepTimerDialog through a listener that records, in order, each
 * chosen time as a Long and each cancel as "cancel". The same list is then compared with one
 * expected sequence.
 */
package com.sollavo.v2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {
    /**
     * Holds mixed types, so the assertion must compare it with a list of Object.
     */
    private final List<Object> calls = new ArrayList<Object>();
    private final SleepTimerDialog.OnTimeSelectedListener listener = new SleepTimerDialog.OnTimeSelectedListener() {
        @Override
        public void onTimeSelected(long millis) {
            calls.add(millis);
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    };

    @Test
    public void startHandsTheChosenTimeAndCancelCallsOnCancel() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The constructor alone shows the dialog, which is why getLatestDialog finds it.
        new SleepTimerDialog(activity, listener);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.NumberPicker hours = dialog.findViewById(com.bralevio.v2.rc.R.id.npHours);
        // Only the hours picker is set, yet 5400000 ms is 1 h 30 min, so the other 30 minutes must
        // come from the dialog's own starting values.
        hours.setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks posted to the main looper before the next dialog is made.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        new SleepTimerDialog(activity, listener);
        // Cancelling, rather than pressing a button, is the path that must end in onCancel.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The L suffix matters: a boxed Long never equals an Integer, so a plain 5400000 would
        // fail.
        assertEquals(java.util.Arrays.<Object>asList(5400000L, "cancel"), calls);
    }
}
