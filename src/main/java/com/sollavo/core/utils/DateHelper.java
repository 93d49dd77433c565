package com.sollavo.core.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date parsing and formatting: ISO 8601 times as the server and the alarm records write them.
 */
public class DateHelper {

    public static final Iso8601 iso8601 = new Iso8601();

    public static class Iso8601 {
        /**
         * Z writes the offset without a colon, for example +0200.
         */
        private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

        public String fromCalendar(Calendar calendar) {
            // A new format on each call, because SimpleDateFormat keeps state and cannot be shared
            // between threads.
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
            // Formatted in the calendar's own zone, so the written offset is that zone's.
            format.setTimeZone(calendar.getTimeZone());
            return format.format(calendar.getTime());
        }

        public Calendar getCalendar(String iso8601String) throws ParseException {
            // The result is in the device's default zone; the string's offset only fixes the
            // instant.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(iso8601String));
            return calendar;
        }
    }

    public static Calendar calendar(String time) throws ParseException {
        return iso8601.getCalendar(time);
    }

    /**
     * The time relative to now while it is younger than maxShowTime, else the fallback. A null
     * calendar gives the fallback.
     */
    public static String relativeDate(Calendar calendar, long minResolution, int flags, long maxShowTime, String fallback) {
        long now = System.currentTimeMillis();
        // A time in the future always gets the relative text, since now minus it is negative.
        if (calendar == null || now - calendar.getTimeInMillis() >= maxShowTime) {
            return fallback;
        }
        return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now, minResolution, flags).toString();
    }
}
