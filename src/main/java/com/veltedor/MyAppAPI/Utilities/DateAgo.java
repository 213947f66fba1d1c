package com.veltedor.MyAppAPI.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Describes how long ago a date was, for "posted" labels. A null date gives "", and a date in
 * the future (a clock ahead of the device's) counts as now.
 */
public class DateAgo {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Compact form: "Just now", "5m", "3h", "2d" within a week; older dates as "Mar 4", with the
     * year added when it is not the current one ("Mar 4, 2019").
     */
    public static String timeAgoSimple(Date date) {
        if (date == null)
            return "";
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE)
            return "Just now";
        if (elapsed < HOUR)
            return (elapsed / MINUTE) + "m";
        if (elapsed < DAY)
            return (elapsed / HOUR) + "h";
        if (elapsed < 7 * DAY)
            return (elapsed / DAY) + "d";
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return new SimpleDateFormat(thisYear ? "MMM d" : "MMM d, yyyy").format(date);
    }

    /**
     * Sentence form, always relative: "Just now", "1 minute ago", "3 hours ago", "Yesterday",
     * "4 days ago", "2 weeks ago", "5 months ago", "2 years ago" (months of 30 days, years of
     * 365).
     */
    public static String timeAgo(Date date) {
        if (date == null)
            return "";
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE)
            return "Just now";
        if (elapsed < HOUR)
            return plural(elapsed / MINUTE, "minute");
        if (elapsed < DAY)
            return plural(elapsed / HOUR, "hour");
        if (elapsed < 2 * DAY)
            return "Yesterday";
        if (elapsed < 7 * DAY)
            return plural(elapsed / DAY, "day");
        if (elapsed < 30 * DAY)
            return plural(elapsed / (7 * DAY), "week");
        if (elapsed < 365 * DAY)
            return plural(elapsed / (30 * DAY), "month");
        return plural(elapsed / (365 * DAY), "year");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
