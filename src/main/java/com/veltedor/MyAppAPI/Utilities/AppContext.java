package com.veltedor.MyAppAPI.Utilities;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.R;

/**
 * The application. onCreate fills the process-wide values below before any screen runs, and
 * starts the local cache, statistics, Facebook and Firebase.
 */
public class AppContext extends Application {
    public static Context context;
    public static String appName;
    /**
     * What the app calls the organization ("club", "church", ...), from the app's string
     * "organization_type"; "organization" when the app has none.
     */
    public static String organizationType;
    /**
     * The push notification token, set when Firebase hands one out.
     */
    public static String pnsTokenString;
    public static TwitterAuthClient twitterAuthClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // First, since ThemeManager and every manager read it.
        context = this;
        appName = getString(R.string.app_name);
        // The string belongs to the app's own resources, which this package cannot name.
        int organizationTypeId = getResources().getIdentifier("organization_type", "string", getPackageName());
        organizationType = (organizationTypeId != 0) ? getString(organizationTypeId) : "organization";
        LocalCacheManager.setContext(this);
        StatisticsManager.initializeStatistics(this);
        // Reads the app id from the manifest's com.facebook.sdk.ApplicationId.
        FacebookSdk.sdkInitialize(this);
        // Reads google_app_id, google_api_key, gcm_defaultSenderId and project_id.
        FirebaseApp.initializeApp(this);
        twitterAuthClient = new TwitterAuthClient();
    }

    /**
     * A string of the app's resources, from either R class. Needs onCreate to have run.
     */
    public static String getResourceString(int resId) {
        return context.getString(resId);
    }
}
