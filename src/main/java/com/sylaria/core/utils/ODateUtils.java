/*
 * Formats the current instant as "yyyy-MM-dd HH:mm:ss" text, either in the device's default zone
 * or in UTC. A new SimpleDateFormat is built on every call, so no formatter is shared between
 * threads. Locale.US keeps the digits ASCII whatever the device language.
 */
package com.sylaria.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Dates are text "yyyy-MM-dd HH:mm:ss".
 */
public final class ODateUtils {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ODateUtils() {
    }

    /**
     * Now, in the device's time zone.
     */
    public static String getDate() {
        return new SimpleDateFormat(DEFAULT_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Now, in UTC (the server's time zone).
     */
    public static String getUTCDate() {
        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
