/*
 * Schedules one-shot wake-up broadcasts through the system AlarmManager and keeps, per identifier,
 * the ISO-8601 times scheduled, stored under identifier plus "-dates". removeAlarms cancels each
 * listed broadcast and then deletes the list. Cancelling works because getPendingIntent rebuilds
 * the request code from identifier and time string, so stored strings must match exactly what was
 * scheduled.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmManagerWrapper
{
    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";
    private static final String DATES_KEY_SUFFIX = "-dates";
    
    AlarmManager _alarmManager;
    
    public AlarmManagerWrapper()
    {
        _alarmManager = (AlarmManager)SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }
    
    public void scheduleAlarm(String identifier, Calendar time, String title, String message)
    {
        // The time is formatted here and formatted again in persistAlarm; both strings must be
        // equal or cancellation cannot find this intent later.
        PendingIntent pendingIntent = getPendingIntent(identifier, DateHelper.iso8601.fromCalendar(time), false, title, message);
        
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the broadcast.
        _alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        persistAlarm(identifier, time);
    }

    /**
     * Appends rather than replaces, so scheduling the same time twice stores that date twice.
     */
    private void persistAlarm(String identifier, Calendar time)
    {
        SharedPreferences preferences = getPreferences();
        
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        
        ArrayList<String> dateStringsOriginal = PreferencesHelper.getStringArrayPref(preferences, modelDatesKey);
        ArrayList<String> dateStrings;
        if (dateStringsOriginal != null)
        {
            dateStrings = new ArrayList<String>(dateStringsOriginal);
        }
        else
        {
            dateStrings = new ArrayList<String>();
        }
        
        dateStrings.add(DateHelper.iso8601.fromCalendar(time));
        
        PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, dateStrings);
    }
    
    /**
     * Returns the stored date strings, or null when none are stored. With cleanup, storage keeps
     * only entries that parse and are strictly after now; if none remain the key is removed and
     * null is returned.
     */
    public ArrayList<String> getAlarmDates(String identifier, boolean cleanup)
    {
        SharedPreferences preferences = getPreferences();
        
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        
        ArrayList<String> dates = PreferencesHelper.getStringArrayPref(preferences, modelDatesKey);
        
        if (dates != null && cleanup)
        {
            Calendar now = GregorianCalendar.getInstance();
            
            ArrayList<String> newDates = new ArrayList<String>();
            for (String dateString : dates)
            {
                try
                {
                    Calendar date = DateHelper.iso8601.getCalendar(dateString);
                    
                    // after() is strict, so an alarm due exactly now counts as past: stored 10:00,
                    // now 10:00, dropped.
                    if (date.after(now))
                    {
                        newDates.add(dateString);
                    }
                }
                catch (ParseException e)
                {
                    // An unparsable entry never reaches newDates, so it is removed when storage is
                    // rewritten.
                    e.printStackTrace();
                }
            }
            
            // Storage is written only when something was dropped, which avoids a commit on every
            // read.
            if (newDates.size() != dates.size())
            {
                if (newDates.size() == 0)
                {
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    
                    preferencesEditor.remove(modelDatesKey);
                    
                    preferencesEditor.commit();
                    
                    dates = null;
                }
                else
                {
                    PreferencesHelper.setStringArrayPref(preferences, modelDatesKey, newDates);
                }
            }
        }
        
        return dates;
    }

    /**
     * Order matters: cancelPendingIntents reads the very date list that the following steps
     * delete.
     */
    public void removeAlarms(String identifier)
    {
        cancelPendingIntents(identifier);
        
        SharedPreferences preferences = getPreferences();
        
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        
        String modelDatesKey = identifier + DATES_KEY_SUFFIX;
        
        preferencesEditor.remove(modelDatesKey);
        
        preferencesEditor.commit();
    }

    private void cancelPendingIntents(String identifier)
    {
        // Reads without cleanup so past dates are still tried; a lookup that finds no intent
        // returns null and is skipped.
        ArrayList<String> alarmDates = getAlarmDates(identifier, false);
        
        if (alarmDates != null)
        {
            for (String dateString : alarmDates)
            {
                PendingIntent pendingIntent = getPendingIntent(identifier, dateString, true, null, null);
                
                if (pendingIntent != null)
                {
                    pendingIntent.cancel();
                }
            }
        }
    }

    private SharedPreferences getPreferences()
    {
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }
    
    /**
     * noCreate true looks up an existing broadcast instead of creating one. Title and message go
     * in under the keys AlarmReceiver reads.
     */
    private PendingIntent getPendingIntent(String identifier, String time, boolean noCreate, String title, String message)
    {
        Context context = SollavoApplication.getAppContext();
        AlarmIntent intent = new AlarmIntent(context, identifier, time);
        if (title != null)
            intent.putExtra("TITLE_KEY", title);
        if (message != null)
            intent.putExtra("MESSAGE_KEY", message);
        
        // The same identifier and time string always give the same code, so it need not be stored;
        // extras are not part of intent matching, so null title and message at lookup do not
        // matter.
        int requestCode = (identifier + "^" + time).hashCode();

        // With FLAG_NO_CREATE the result is null when no matching intent exists, which is why the
        // cancel loop checks for null. FLAG_ONE_SHOT is part of the match, so the lookup keeps it.
        return PendingIntent.getBroadcast(context, requestCode, intent,
            noCreate ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT);
    }
}
