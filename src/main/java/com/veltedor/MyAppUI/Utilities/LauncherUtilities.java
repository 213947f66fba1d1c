package com.veltedor.MyAppUI.Utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.R;

/**
 * Hands links and phone numbers to other apps. When no app can take one, a toast says so.
 */
public class LauncherUtilities {

    /**
     * Opens the link; one without a scheme ("www.example.com") is taken as http. An empty link
     * does nothing.
     */
    public static void openUrl(FragmentActivity activity, String url) {
        if (ApiUtilities.isStringNullOrEmpty(url))
            return;
        url = url.trim();
        if (Uri.parse(url).getScheme() == null)
            url = "http://" + url;
        openUrl(activity, Uri.parse(url));
    }

    public static void openUrl(FragmentActivity activity, Uri uri) {
        start(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the dialer with the number filled in; the user still places the call.
     */
    public static void callNumber(FragmentActivity activity, String number) {
        if (ApiUtilities.isStringNullOrEmpty(number))
            return;
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim()))));
    }

    private static void start(FragmentActivity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }
}
