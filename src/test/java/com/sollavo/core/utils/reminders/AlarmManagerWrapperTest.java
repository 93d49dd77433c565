/*
 * Checks AlarmManagerWrapper's reminder alarms end to end. Scheduling sets wake-up alarms aimed at
 * AlarmReceiver and records each show's dates in the "alarm_manager_wrapper_alarms" preferences
 * under "<id>-dates". Reading those dates back either returns the stored list or drops past and
 * unparsable entries, depending on the flag, and removing a show cancels its alarms. Firing an
 * alarm posts a notification whose tap opens SplashActivity. The dates written straight into
 * preferences follow the same key layout the wrapper reads.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears milliseconds before shifting the time, so the result lands on a whole second; the
     * tests then compare the trigger time and the formatted dates against it.
     */
    private static Calendar inHours(int hours) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.HOUR, hours);
        return time;
    }

    @Test
    public void schedulesListsAndRemovesAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AlarmManagerWrapper wrapper = new AlarmManagerWrapper();
        Calendar first = inHours(1);
        Calendar second = inHours(2);
        // Two alarms are set for the same show, the second with no body text.
        wrapper.scheduleAlarm("show1", first, "On air soon", "Tune in");
        wrapper.scheduleAlarm("show1", second, "On air later", null);

        // The next alarm to fire is expected to be the earlier one, one hour ahead, of type
        // RTC_WAKEUP.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(first.getTimeInMillis(), alarm.getTriggerAtMs());
        // The pending intent must target AlarmReceiver and carry the title under the "TITLE_KEY"
        // extra.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("On air soon", shadowOf(alarm.operation).getSavedIntent().getStringExtra("TITLE_KEY"));
        // With true, both dates come back in the order they were scheduled, as ISO-8601 strings.
        assertEquals(Arrays.asList(DateHelper.iso8601.fromCalendar(first), DateHelper.iso8601.fromCalendar(second)),
            wrapper.getAlarmDates("show1", true));

        wrapper.removeAlarms("show1");
        // After removal, every scheduled alarm's PendingIntent is expected to be cancelled.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            assertTrue(shadowOf(scheduled.operation).isCanceled());
        }
        // A show with no dates left is reported as null, not as an empty list.
        assertNull(wrapper.getAlarmDates("show1", false));
    }

    @Test
    public void cleanupDropsPastAndUnparsableTimes() {
        AlarmManagerWrapper wrapper = new AlarmManagerWrapper();
        String past = DateHelper.iso8601.fromCalendar(inHours(-1));
        String future = DateHelper.iso8601.fromCalendar(inHours(3));
        // Writes past, unparsable and future dates directly into the wrapper's preferences, to
        // test how it reads entries it did not write itself.
        PreferencesHelper.setStringArrayPref(PreferencesHelper.getPreferences("alarm_manager_wrapper_alarms"),
            "s-dates", new ArrayList<String>(Arrays.asList(past, "garbage", future)));

        // With true, the list comes back as stored, including the past time and the text that does
        // not parse.
        assertEquals(Arrays.asList(past, "garbage", future), wrapper.getAlarmDates("s", true));
        // With false, only entries that parse to a future time remain.
        assertEquals(Arrays.asList(future), wrapper.getAlarmDates("s", false));

        PreferencesHelper.setStringArrayPref(PreferencesHelper.getPreferences("alarm_manager_wrapper_alarms"),
            "s-dates", new ArrayList<String>(Arrays.asList(past)));
        // When only a past date is stored, both flags are expected to return null.
        assertNull(wrapper.getAlarmDates("s", true));
        assertNull(wrapper.getAlarmDates("s", false));
    }

    @Test
    public void aFiredAlarmPostsTheReminderWhichOpensTheApp() throws Exception {
        new AlarmManagerWrapper().scheduleAlarm("show2", inHours(1), "Morning Drive starts", "Tune in");
        // Sends the scheduled PendingIntent by hand instead of waiting an hour; the receiver's
        // work then runs once the main looper is idled.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder is expected to be posted with notification id 0, with the title and text
        // given when it was scheduled.
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Morning Drive starts", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tune in", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Tapping the reminder is expected to start SplashActivity.
        reminder.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
