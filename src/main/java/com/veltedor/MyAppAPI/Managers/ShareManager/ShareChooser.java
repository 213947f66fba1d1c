/*
 * Shows a dialog of share channels for one piece of content and runs the chosen channel off the UI
 * thread. share first rewrites the mutable package names in SharePackage from what is installed,
 * then builds the label list, and on a tap hands the picked label to ShareContent, which calls
 * ShareableContent.share in the background. The labels are also the keys ShareableContent.share
 * compares against. EMAIL_PACKAGE, as rewritten here, is read again by the email path in
 * ShareableContent, so these statics are state shared across the package.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.util.ArrayList;
import java.util.List;

class ShareChooser {

    static void share(final ShareableContent shareableContent) {
        // Must run before the label list is built, because the messaging check reads MMS_PACKAGE
        // as set here.
        updatePackageNamesWithAvailableSharePackages(shareableContent.getContext());
        final String[] availablePackages =  getCurrentlyAvailablePackages(shareableContent);
        AlertDialog.Builder alert = new AlertDialog.Builder(shareableContent.getContext());
        alert.setTitle("Share to...");
        alert.setItems(availablePackages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label, such as "Email", is what travels down to
                // ShareableContent.share; the task gets the application-wide context, not the
                // content's own.
                new ShareContent(AppContext.context, shareableContent, availablePackages[which]).execute();
            }
        });
        alert.create().show();
    }

    /**
     * Display labels and the package names they map to; the package fields are not final because
     * updatePackageNamesWithAvailableSharePackages replaces them at run time.
     */
    static class SharePackage {
        static String MMS = "Message";
        static String MMS_PACKAGE = "com.android.mms";
        static String EMAIL = "Email";
        static String EMAIL_PACKAGE = "com.android.email";
        static String GMAIL_PACKAGE = "com.google.android.gm";
        static String TWITTER = "Twitter";
        static String TWITTER_PACKAGE = "com.twitter.android";
        static String FACEBOOK = "Facebook";
        static String PHOTO_GALLERY = "Photos";
        static String PHOTO_GALLERY_PACKAGE = "com.veltedor.photogallery";

        private SharePackage() {}
    }

    private static void updatePackageNamesWithAvailableSharePackages(Context context) {
        // search for messaging apps
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        // A null or empty default SMS package leaves the built-in messaging package in place.
        if (defaultSmsPackage != null && !defaultSmsPackage.isEmpty())
            SharePackage.MMS_PACKAGE = defaultSmsPackage;

        // Once Gmail is found, EMAIL_PACKAGE stays equal to GMAIL_PACKAGE for the rest of the
        // process, which switches ShareableContent to its Gmail-specific email intent.
        if (ShareChooser.isGmailAvailable(context))
            SharePackage.EMAIL_PACKAGE = SharePackage.GMAIL_PACKAGE;
    }

    /**
     * Labels come out in the fixed order Message, Email, Facebook, Twitter, Photos. Facebook and
     * Photos depend on what the content allows rather than on installed apps, and if nothing
     * qualifies the dialog gets an empty list.
     */
    private static String[] getCurrentlyAvailablePackages(ShareableContent shareableContent) {
        List<String> list = new ArrayList<String>();
        if (isMessageAvailable(shareableContent.getContext()))
            list.add(SharePackage.MMS);
        // After the update EMAIL_PACKAGE may already name Gmail, in which case both tests ask
        // about the same package.
        if (isMailAvailable(shareableContent.getContext()) || isGmailAvailable(shareableContent.getContext()))
            list.add(SharePackage.EMAIL);
        if (shareableContent.isShareableViaFacebook())
            list.add(SharePackage.FACEBOOK);
        if (isTwitterAvailable(shareableContent.getContext()))
            list.add(SharePackage.TWITTER);
        if (shareableContent.isShareableToPhotoGallery())
            list.add(SharePackage.PHOTO_GALLERY);
        return list.toArray(new String[list.size()]);
    }

    private static boolean isMessageAvailable(Context context) {
        return isPackageAvailable(context, SharePackage.MMS_PACKAGE);
    }

    private static boolean isMailAvailable(Context context) {
        return isPackageAvailable(context, SharePackage.EMAIL_PACKAGE);
    }

    private static boolean isGmailAvailable(Context context) {
        return isPackageAvailable(context, SharePackage.GMAIL_PACKAGE);
    }

    private static boolean isTwitterAvailable(Context context) {
        return isPackageAvailable(context, SharePackage.TWITTER_PACKAGE);
    }

    private static boolean isPhotoGalleryAvailable(Context context){
        return isPackageAvailable(context, SharePackage.PHOTO_GALLERY_PACKAGE);
    }

    /**
     * Lists every activity that accepts ACTION_SEND for the chosen MIME type and reports whether
     * any belongs to a package whose name contains packageName; a longer name that embeds it also
     * counts, and an empty result gives false.
     */
    private static boolean isPackageAvailable(Context context, String packageName) {
        Intent canShareResourcesIntent = new Intent(Intent.ACTION_SEND);
        // The gallery is probed with a JPEG share; every other package is probed with plain text.
        canShareResourcesIntent.setType(packageName.equals(SharePackage.PHOTO_GALLERY_PACKAGE) ? "image/jpeg" : "text/plain");
        Intent packageIntent = new Intent(canShareResourcesIntent.getAction());
        packageIntent.setType(canShareResourcesIntent.getType());
        List list = context.getPackageManager().queryIntentActivities(packageIntent, 0);
        for (ResolveInfo info : (List<ResolveInfo>)list) {
            if (info.activityInfo.packageName.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs ShareableContent.share on a background thread so image loading and saving stay off the
     * UI thread; share's boolean result is discarded, and the stored context is not read.
     */
    private static class ShareContent extends AsyncTask<String, Void, Void> {

        private Context context;
        private ShareableContent shareableContent;
        private String sharePackage;

        ShareContent(Context context, ShareableContent shareableContent, String sharePackage){
            this.context = context;
            this.shareableContent = shareableContent;
            this.sharePackage = sharePackage;
        }

        @Override
        protected Void doInBackground(String... strings) {
            shareableContent.share(this.sharePackage);
            return null;
        }
    }
}
