/*
 * Formats the current time and parses one fixed date-time pattern. Each call builds its own
 * SimpleDateFormat, since that class is not thread-safe, and Locale.US keeps digits and month
 * names the same whatever the device locale.
 */
package com.welrarex.middleware.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String getTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    // Epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" local time, 0 when null or unparseable.
    public static long toMillis(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
