package com.veltedor.MyAppAPI.Managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The local cache manager handles reading and writing to local storage.
 */
public class LocalCacheManager {

    // User resources.
    private static SharedPreferences userDetails;
    private static Context cacheContext;

    /**
     * Get an indicator of whether the current user is a guest.
     */
    public static boolean isGuest;

    /**
     * Set the local cache context.
     *
     * @param context The context.
     */
    public static void setContext(Context context) {
        cacheContext = context;
        // This must run before any getter or setter, since they all read userDetails.
        userDetails = cacheContext.getSharedPreferences(cacheContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Get the API environment.
     *
     * @return The API environment.
     */
    public static String getApiEnvironment() {
        // "Production" is returned when no environment has been stored.
        return userDetails.getString("apiEnvironment", "Production");
    }

    /**
     * Set the API environment.
     *
     * @param value The API environment.
     */
    public static void setApiEnvironment(String value) {
        userDetailsPut("apiEnvironment", value);
    }


    /**
     * Get the access token.
     *
     * @return The access token.
     */
    public static String getAccessToken() {
        // An empty string means no token, and logOut stores the same value.
        return userDetails.getString("accessToken", "");
    }

    /**
     * Set the access token.
     *
     * @param value The access token.
     */
    public static void setAccessToken(String value) {
        userDetailsPut("accessToken", value);
    }

    /**
     * Get the refresh token.
     *
     * @return The refresh token.
     */
    public static String getRefreshToken() {
        return userDetails.getString("refreshToken", "");
    }

    /**
     * Set the refresh token.
     *
     * @param value The refresh token.
     */
    public static void setRefreshToken(String value) {
        userDetailsPut("refreshToken", value);
    }

    /**
     * Get the access FB token.
     *
     * @return The access FB token.
     */
    public static String getAccessFBToken() {
        return userDetails.getString("accessFBToken", "");
    }

    /**
     * Set the access FB token.
     *
     * @param value The access FB token.
     */
    public static void setAccessFBToken(String value) {
        userDetailsPut("accessFBToken", value);
    }

    /**
     * Get the email for the current user.
     *
     * @return The email for the current user.
     */
    public static String getEmail() {
        // isGuest is recomputed only here and in setEmail, so it is stale until one of them runs.
        String value = userDetails.getString("email", "");
        // Check to see if the user is a guest.
        isGuest = value.length() >= 6 && (value.substring(0, 6).equals("guest@") || value.toLowerCase().endsWith("guest@company.example"));
        return value;
    }

    /**
     * Set the email for the current user.
     *
     * @param value The email for the current user.
     */
    public static void setEmail(String value) {
        // Check to see if the user is a guest.
        isGuest = value.length() >= 6 && (value.substring(0, 6).equals("guest@") || value.toLowerCase().endsWith("guest@company.example"));
        userDetailsPut("email", value);
    }

    /**
     * Get the member ID of the current user.
     *
     * @return The member ID of the current user.
     */
    public static int getMemberId() {
        // 0 means no member is stored, and logOut resets to it.
        return userDetails.getInt("id", 0);
    }

    /**
     * Set the member ID of the current user.
     *
     * @param value The member ID of the current user.
     */
    public static void setMemberId(int value) {
        userDetailsPut("id", value);
    }

    /**
     * Get the organization ID of the current user.
     *
     * @return The organization ID of the current user.
     */
    public static int getOrganizationId() {
        // 0 means no organisation, and logOut resets to it.
        return userDetails.getInt("organizationId", 0);
    }

    /**
     * Set the organization ID of the current user.
     *
     * @param value The organization ID of the current user.
     */
    public static void setOrganizationId(int value) {
        userDetailsPut("organizationId", value);
    }

    /**
     * Get whether the welcome screen for the given screen name has been recorded as displayed.
     *
     * @param screenName The name of the screen to check.
     * @return Whether the welcome screen for the given screen name has been recorded as displayed.
     */
    public static boolean getWelcomeScreenShown(String screenName) {
        List<String> welcomeScreenList = loadList("ShowWelcomeScreenList");
        int index = welcomeScreenList.indexOf(screenName);
        return index != -1;
    }

    /**
     * Set whether the welcome screen for the given screen name has been displayed.
     *
     * @param screenName The screen name to set the value for.
     */
    public static void setWelcomeScreenShown(String screenName) {
        List<String> welcomeScreenList = loadList("ShowWelcomeScreenList");
        int index = welcomeScreenList.indexOf(screenName);
        // Names are appended only when absent, so the list holds no duplicates and only grows.
        if (index == -1) {
            welcomeScreenList.add(screenName);
            saveList(welcomeScreenList, "ShowWelcomeScreenList");
        }
    }

    /**
     * Get whether the user has clicked "Remember Me" when logging in.
     *
     * @return Whether the user has clicked "Remember Me" when logging in.
     */
    public static boolean getRememberMe() {
        // true is returned when the value has never been set.
        return userDetails.getBoolean("rememberMe", true);
    }

    /**
     * Set whether the user has clicked "Remember Me" when logging in.
     *
     * @param value Whether the user has clicked "Remember Me" when logging in.
     */
    public static void setRememberMe(boolean value) {
        userDetailsPut("rememberMe", value);
    }

    /**
     * Get the last date a viewed the in-app notifications screen.
     *
     * @return The last date a viewed the in-app notifications screen.
     */
    public static Date getNotificationViewedDate() {
        String dateStr = userDetails.getString("notificationViewedDate", "");
        // A missing value falls back to a fixed early date, so every notification counts as
        // unseen.
        if (dateStr.length() == 0) {
            dateStr = "2010-01-01T00:00:00";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(ApiConstants.DATE_AND_TIME_STRING);
        // Reading and writing both use GMT, so a stored value parses back to the same instant.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // If the stored text fails to parse, the current time is returned.
        Date result = new Date();
        try {
            result = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            // do nothing
        }
        return result;
    }

    /**
     * Set the last date a viewed the in-app notifications screen to now.
     */
    public static void setNotificationsViewed() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(ApiConstants.DATE_AND_TIME_STRING);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The stored text is in GMT and in the same format getNotificationViewedDate parses.
        userDetailsPut("notificationViewedDate", dateFormat.format(new Date()));
    }

    /**
     * Put a string value into the shared preferences.
     *
     * @param key   The key in the shared preferences.
     * @param value The string value to put into the shared preferences.
     */
    private static void userDetailsPut(String key, String value) {
        SharedPreferences.Editor editor = userDetails.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its success result is discarded.
        editor.commit();
    }

    /**
     * Put a bool value into the shared preferences.
     *
     * @param key   The key in the shared preferences.
     * @param value The bool value to put into the shared preferences.
     */
    private static void userDetailsPut(String key, boolean value) {
        SharedPreferences.Editor editor = userDetails.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Put an int value into the shared preferences.
     *
     * @param key   The key in the shared preferences.
     * @param value The int value to put into the shared preferences.
     */
    private static void userDetailsPut(String key, int value) {
        SharedPreferences.Editor editor = userDetails.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Save a list of Strings to the shared preferences
     *
     * @param array The array to save.
     * @param arrayName The name of the array to save.
     */
    private static boolean saveList(List<String> array, String arrayName) {
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = userDetails.edit();
        // Each entry is stored under its own key. Two entries give "Name_size"=2, "Name_0" and
        // "Name_1". Keys past the size are ignored on load.
        editor.putInt(arrayName +"_size", array.size());
        for(int i=0;i<array.size();i++)
            editor.putString(arrayName + "_" + i, array.get(i));
        return editor.commit();
    }

    /**
     * Load a list of Strings from the shared preferences
     *
     * @param arrayName The name of the array to load.
     */
    private static List<String> loadList(String arrayName) {
        int size = userDetails.getInt(arrayName + "_size", 0);
        List<String> array = new ArrayList<>();
        for(int i=0;i<size;i++)
            array.add(userDetails.getString(arrayName + "_" + i, ""));
        return array;
    }
}
