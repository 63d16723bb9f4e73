/*
 * Formats and parses HTTP-style GMT date strings, and keeps a clock offset so callers can estimate
 * server time. setServerTime stores the gap between a given server time and the local clock.
 * currentServerTime and nowHttpDate add that gap to the local clock.
 */
package com.aliyun.emas.apm.remote.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public abstract class HttpDateUtil {
    private static volatile long timeOffset = 0l;

    public static String formatHttpDate(Date date) {
        return createDateFormat().format(date);
    }

    public static long currentServerTime() {
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * A new formatter is built for each call, so no SimpleDateFormat instance is ever shared
     * between threads.
     */
    private static DateFormat createDateFormat() {
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return dateFormat;
    }

    public static Date parseHttpDate(String each) {
        try {
            return createDateFormat().parse(each);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static synchronized String nowHttpDate() {
        return formatHttpDate(new Date(currentServerTime()));
    }

    public static synchronized void setServerTime(long serverTime) {
        // Example: a server time of 1000 with a local time of 400 stores 600.
        timeOffset = serverTime - System.currentTimeMillis();
    }

    /**
     * The unchecked cast to an erased type parameter lets a checked ParseException escape without
     * a throws clause. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
