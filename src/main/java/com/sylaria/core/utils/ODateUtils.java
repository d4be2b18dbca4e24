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

    /**
     * A duration "HH:mm" (or a plain number) as hours: "01:30" gives 1.5. Text that is not a
     * duration is returned unchanged.
     */
    public static Object durationToFloat(String duration) {
        if (duration == null)
            return null;
        String text = duration.trim();
        try {
            if (text.contains(":")) {
                String[] parts = text.split(":");
                float hours = Integer.parseInt(parts[0].trim());
                float minutes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                return (hours < 0 || text.startsWith("-") ? -1 : 1) * (Math.abs(hours) + minutes / 60f);
            }
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return duration;
        }
    }
}
