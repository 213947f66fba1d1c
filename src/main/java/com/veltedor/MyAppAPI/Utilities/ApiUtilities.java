package com.veltedor.MyAppAPI.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Small helpers shared by the API layer and the screens.
 */
public class ApiUtilities {

    /**
     * True when the device has a connected network. When it has none, the local broadcast
     * "NO_NETWORK" is also sent, so the visible screen can tell the user. Before AppContext is set
     * the answer is true and the request is left to fail on its own.
     */
    public static boolean isNetworkAvailable() {
        Context context = AppContext.context;
        if (context == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("NO_NETWORK"));
        return available;
    }

    public static boolean isStringNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when both dates fall on the same calendar day in the device's time zone, whatever their
     * times; false when either is null.
     */
    public static boolean datesHaveEqualDate(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;
        return startOfDay(date1).equals(startOfDay(date2));
    }

    /**
     * Local midnight of the date's day, with seconds and milliseconds zeroed, so equal days give
     * equal Dates (usable as map keys). Null gives null.
     */
    public static Date startOfDay(Date date) {
        if (date == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Upper-cases the first letter of every whitespace-separated word and leaves the other
     * letters as they are: "sports club" gives "Sports Club". Null or "" is returned unchanged.
     */
    public static String capitalizeEachWord(String text) {
        if (isStringNullOrEmpty(text))
            return text;
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }
}
