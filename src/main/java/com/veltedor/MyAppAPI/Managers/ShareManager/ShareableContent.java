/*
 * Base for everything that can be shared: subclasses override the default getters for text, HTML,
 * subject and image, and share routes the label chosen in ShareChooser to one path per channel
 * after logging statistics. A path that needs storage first asks a PermissionRequestHandler
 * context for permissions, returns true at once and finishes later in permissionGranted; otherwise
 * it calls the matching WithPermission method directly. Those methods load or resize the image,
 * then build and start an intent or hand the content to FacebookService, with a spinner added to
 * and removed from the activity's root frame layout around the work. The helpers at the end fill
 * the percent-sign placeholders in the footer text.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.R;
import com.veltedor.MyAppAPI.Services.FacebookService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.PermissionsHelper;
import com.veltedor.MyAppAPI.Utilities.UrlUtilities;

class ShareableContent implements PermissionsHelper.PermissionRequestor {

    /**
     * Pixel bound passed to getLocalUri for email images that are not image assets.
     */
    private static int maxEmailImageSize = 300;
    /**
     * Total length budget for tweet text, including the appended via text; see
     * getTwitterTextWithViaAppended.
     */
    private static int maxTwitterLength = 115;
    /**
     * Fallback bitmap bound used when the full-size load returns null; the photo gallery path
     * reuses it.
     */
    private static int reducedFacebookImageSize = 1000;
    private static int reducedTwitterImageSize = 1000;
    private static String twitterViaText = "via @exampleapps";
    /**
     * Package-visible HTML wrappers; each start/end pair opens and closes a regular section or a
     * large heading section.
     */
    static String htmlSectionRegularTextEnd = "</div>";
    static String htmlSectionRegularTextStart = "<div>";
    static String htmlSectionLargeTextEnd =  "</big></h1>";
    static String htmlSectionLargeTextStart = "<h1><big>";
    static String standardEmailStart = "<html><body><div class='container'><div class='inner-container'><div>&nbsp;</div>";

    static String standardEmailEnd = "</div></div></body></html>";

    /**
     * Footer template: stringWithTemplatesReplaced fills %productName%, and the leading CRLF
     * separates the footer from the text before it.
     */
    private static String defaultFooterText = "\r\nShared from %productName%. Download it from the App Store or Google Play.";
    private static String defaultSourceUrl = "https://www.exampleapps.example";

    /**
     * Placeholders recognised by stringWithTemplatesReplaced.
     */
    private static String productNameTemplate = "%productName%";
    private static String organizationNameTemplate = "%organizationName%";
    private static String sourceUrlTemplate = "%sourceUrl%";

    private Context context;
    private String sharePackage;
    /**
     * Spinner currently shown, if any; set by addLoadingView and cleared on the UI thread by
     * hideLoadingView, so one instance tracks one spinner at a time.
     */
    private ProgressBar loadingProgressBar;

    ShareableContent(Context context) {
        this.context = context;
    }

    Context getContext() {
        return this.context;
    }

    // virtual methods
    String getTitle() { return ""; }
    /**
     * Defaults for subclasses that do not override: empty strings, a null image asset and both
     * channel flags off, so Facebook and Photos are not offered.
     */
    String getSubject() { return ""; }
    String getContentType() { return "Unknown"; }
    String getText() { return ""; }
    String getHtml() { return ""; }
    ImageAsset getImageAsset() { return null; }
    String getImageUrl() { return ""; }
    boolean isShareableToPhotoGallery() { return false; }
    boolean isShareableViaFacebook() { return false; }

    String getTwitterText() {
        String text = getText();
        return getTwitterTextWithViaAppended(text);
    }

    // make sure the text will be appended with the via text
    String getTwitterTextWithViaAppended(String text) {
        int viaLength = twitterViaText.length();
        int maxTextLength = maxTwitterLength;
        // Example: a 120-character text plus the 16-character via text exceeds 115, so 115 - 16 -
        // 3 = 96 characters are kept, ".." is added, then a space and the via text, giving exactly
        // 115. Any text that needs cutting is over 99 characters, so the substring stays in range.
        if ((text.length() + viaLength) > maxTextLength) {
            int textLength = maxTextLength - viaLength - 3;
            text = text.substring(0, textLength) + "..";
        }
        return text + " " + twitterViaText;
    }

    /**
     * Called off the UI thread by ShareChooser.ShareContent with a dialog label. Returns false for
     * an unknown label; true from a permission request only means the request was sent.
     */
    boolean share(String sharePackage) {
        this.sharePackage = sharePackage;
        loadingProgressBar = null;
        String contentTitle = this.getTitle();
        // The title used for statistics falls back from title to subject to "Unknown".
        if (ApiUtilities.isStringNullOrEmpty(contentTitle)) contentTitle = this.getSubject();
        if (ApiUtilities.isStringNullOrEmpty(contentTitle)) contentTitle = "Unknown";
        StatisticsManager.logEvent("Shared Content", "Shared To", sharePackage, "Content Title", contentTitle, "Content Type", this.getContentType());
        StatisticsManager.logEvent(StatisticsManager.ActionType.ContentShared, StatisticsManager.ContentType.ContentTypeFromString(getContentType()).getValue(), "SharedTo", String.valueOf(StatisticsManager.ShareToType.ShareToTypeFromString(sharePackage).getValue()));
        // Labels are compared by value against ShareChooser.SharePackage, so renaming a label
        // there changes the routing here.
        if (sharePackage.equals(ShareChooser.SharePackage.FACEBOOK)) {
            return shareWithFacebook();
        }
        if (sharePackage.equals(ShareChooser.SharePackage.EMAIL)) {
            return shareWithEmail();
        }
        if (sharePackage.equals(ShareChooser.SharePackage.TWITTER)) {
            return shareWithTwitter();
        }
        if (sharePackage.equals(ShareChooser.SharePackage.MMS)) {
            return shareWithTextMessage();
        }

        if(sharePackage.equals(ShareChooser.SharePackage.PHOTO_GALLERY)){
            return shareWithPhotoGallery();
        }

        return false;
    }

    /**
     * Callback from the permission helper: request codes are permissionRequestCodes ordinals,
     * mapped back to the matching WithPermission method on a background thread. That method's
     * result is not reported anywhere.
     */
    public void permissionGranted(final int requestCode, Object oRequestParams) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (requestCode == permissionRequestCodes.TextMessage.ordinal())
                    shareWithTextMessageWithPermission();
                else if (requestCode == permissionRequestCodes.Twitter.ordinal())
                    shareWithTwitterWithPermission();
                else if (requestCode == permissionRequestCodes.Facebook.ordinal())
                    shareWithFacebookWithPermission();
                else if (requestCode == permissionRequestCodes.Email.ordinal())
                    shareWithEmailWithPermission();
                if(requestCode == permissionRequestCodes.PhotoGallery.ordinal())
                    shareWithPhotoGalleryWithPermission();
            }
        });
    }

    /**
     * Shared ACTION_SEND base; FLAG_ACTIVITY_NEW_DOCUMENT opens the target as its own document in
     * recents.
     */
    private Intent createBasicIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    /**
     * Any exception from startActivity, such as no matching activity, becomes false instead of
     * propagating.
     */
    private boolean startIntent(Context context, Intent intent) {
        boolean success = true;
        try {
            context.startActivity(intent);
        } catch(Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * An image asset takes precedence over the image URL; maxX and maxY pass straight to
     * SharedImageHelper, and callers use -1 for full size.
     */
    private Uri getLocalUri(Context context, int maxX, int maxY) {
        SharedImageHelper localImage;
        if (getImageAsset() != null) {
            localImage = new SharedImageHelper(getImageAsset());
        } else {
            localImage = new SharedImageHelper(getImageUrl());
        }
        return localImage.getLocalUri(context, maxX, maxY);
    }

    private boolean shareWithFacebook() {
        // Facebook sharing needs an image asset; without one nothing is shared.
        if (getImageAsset() == null)
            return false;
        if (context instanceof PermissionsHelper.PermissionRequestHandler) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((PermissionsHelper.PermissionRequestHandler) context).requestPermissions(permissions, permissionRequestCodes.Facebook.ordinal(), this, null);
            // The actual share happens later in permissionGranted under the Facebook request code.
            return true;
        }
        else
            return shareWithFacebookWithPermission();
    }

    private boolean shareWithFacebookWithPermission() {

        // Checked again because permissionGranted also calls this method directly.
        if (getImageAsset() == null)
            return false;

        // show a progress view while the image is prepared
        FrameLayout loadingViewParentFrameLayout = addLoadingView(context);
        // try the full size first, then fall back to a reduced size
        Bitmap bitmap = UrlUtilities.getBitmapForAsset(getImageAsset(), -1, -1, context);
        // If the full-size load gives null, a second load bounded at 1000 by 1000 is tried; if
        // that is also null, the photo is built with a null bitmap.
        if (bitmap == null)
            bitmap = UrlUtilities.getBitmapForAsset(getImageAsset(), reducedFacebookImageSize, reducedFacebookImageSize, context);

        SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
        photoBuilder.setBitmap(bitmap);
        photoBuilder.setCaption(getSubject());

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photoBuilder.build())
                .build();

        // The cast requires the context to be an Activity.
        FacebookService.shareContent((Activity)context, content);
        hideLoadingView(loadingViewParentFrameLayout);
        return true;
    }

    private boolean shareWithEmail() {
        // The image test passes whenever getImageUrl returns non-null, the empty-string default
        // included, so a handler context is asked for permissions unless a subclass returns null
        // from both image getters.
        if (context instanceof PermissionsHelper.PermissionRequestHandler && (getImageAsset() != null || getImageUrl() != null)) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((PermissionsHelper.PermissionRequestHandler)context).requestPermissions(permissions, permissionRequestCodes.Email.ordinal(), this, null);
            return true;
        }
        else
            return shareWithEmailWithPermission();
    }

    private boolean shareWithEmailWithPermission() {
        Intent emailIntent = createBasicIntent();
        // show a progress view while the image is prepared
        FrameLayout loadingViewParentFrameLayout = addLoadingView(context);
        // image assets are shared at full size, other images are resized
        int imageSize = (this instanceof ShareableContentImageAsset) ? -1 : maxEmailImageSize;
        // With no image available the URI is null and the mail is sent as HTML text only.
        Uri uri = getLocalUri(context, imageSize, imageSize);
        // When Gmail was not found, ACTION_SENDTO with a mailto: URI limits the choice to email
        // apps; when it was, the intent stays ACTION_SEND and goes straight to the Gmail package.
        if (!ShareChooser.SharePackage.EMAIL_PACKAGE.equals(ShareChooser.SharePackage.GMAIL_PACKAGE)) {
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setAction(Intent.ACTION_SENDTO);
            emailIntent.setType(uri == null ? "text/html" : "image/jpeg");
            emailIntent.setData(Uri.parse("mailto:"));
        } else {
            emailIntent.setType(uri == null ? "text/html" : "image/jpeg");
            emailIntent.setPackage(ShareChooser.SharePackage.EMAIL_PACKAGE);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        String html =  getHtml();
        // Html.fromHtml turns the HTML into styled text; API 24 and later take the mode flag,
        // older versions only have the one-argument form.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
        if (uri != null)
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // hide progress bar
        hideLoadingView(loadingViewParentFrameLayout);
        // The spinner removal is queued before startIntent, so the spinner goes away whether or
        // not the start succeeds.
        return startIntent(context, emailIntent);
    }

    private boolean shareWithTwitter() {
        if (context instanceof PermissionsHelper.PermissionRequestHandler && (getImageAsset() != null || getImageUrl() != null)) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((PermissionsHelper.PermissionRequestHandler)context).requestPermissions(permissions, permissionRequestCodes.Twitter.ordinal(), this, null);
            return true;
        }
        else
            return shareWithTwitterWithPermission();
    }

    private boolean shareWithTwitterWithPermission() {
        Intent twitterIntent = createBasicIntent();
        // show a progress view while the image is prepared
        FrameLayout loadingViewParentFrameLayout = addLoadingView(context);
        twitterIntent.setType("text/plain");
        // Targets the Twitter app directly; startIntent returns false if no activity there accepts
        // it.
        twitterIntent.setPackage(ShareChooser.SharePackage.TWITTER_PACKAGE);
        twitterIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText());
        twitterIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        // image assets are shared at full size, other images are resized
        int imageSize = (this instanceof ShareableContentImageAsset) ? -1 : 300;
        Uri uri = getLocalUri(context, imageSize, imageSize);
        // Example: a URL image that fails to load at 300 pixels is retried at 1000; an image
        // asset, first tried at full size with -1, also falls back to 1000.
        if (uri == null) {
            // if still null.. then try again with the reduced size
            uri = getLocalUri(context, reducedTwitterImageSize, reducedTwitterImageSize);

        }
        if (uri != null)
            twitterIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // hide progress bar
        hideLoadingView(loadingViewParentFrameLayout);
        return startIntent(context, twitterIntent);
    }

    private boolean shareWithTextMessage() {
        if ((getImageAsset() != null || getImageUrl() != null) && context instanceof PermissionsHelper.PermissionRequestHandler) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((PermissionsHelper.PermissionRequestHandler)context).requestPermissions(permissions, permissionRequestCodes.TextMessage.ordinal(), this, null);
            return true;
        }
        else
            return shareWithTextMessageWithPermission();
    }

    private boolean shareWithTextMessageWithPermission() {
        // No package is set, so any app that accepts the share can handle it, not only
        // MMS_PACKAGE; unlike createBasicIntent, no document flag is added.
        Intent textMessageIntent = new Intent(Intent.ACTION_SEND);
        // show a progress view while the image is prepared
        FrameLayout loadingViewParentFrameLayout = addLoadingView(context);
        textMessageIntent.setType("text/plain");
        textMessageIntent.putExtra(Intent.EXTRA_TEXT, getText());
        // image assets are shared at full size, other images are resized
        int imageSize = (this instanceof ShareableContentImageAsset) ? -1 : 300;
        Uri uri = getLocalUri(context, imageSize, imageSize);
        if (uri != null) {
            textMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type switches to any image only when there is an attachment; the text stays
            // in EXTRA_TEXT.
            textMessageIntent.setType("image/*");
        }
        // hide progress bar
        hideLoadingView(loadingViewParentFrameLayout);
        // Returns false without trying when no activity resolves the intent.
        if (textMessageIntent.resolveActivity(context.getPackageManager()) != null) {
            return startIntent(context, textMessageIntent);
        }
        return false;
    }

    private boolean shareWithPhotoGallery(){
        if (getImageAsset() == null)
            return false;

        if(context instanceof PermissionsHelper.PermissionRequestHandler){
            // Saving into the media store asks only for write access.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((PermissionsHelper.PermissionRequestHandler) context).requestPermissions(permissions, permissionRequestCodes.PhotoGallery.ordinal(), this, null);
            return true;
        }
        else
            return shareWithPhotoGalleryWithPermission();
    }

    private boolean shareWithPhotoGalleryWithPermission(){
        if(getImageAsset() == null)
            return false;

        FrameLayout loadingViewParentFrameLayout = addLoadingView(context);
        Bitmap bitmap = UrlUtilities.getBitmapForAsset(getImageAsset(), -1, -1, context);
        if(bitmap == null)
            bitmap = UrlUtilities.getBitmapForAsset(getImageAsset(), reducedFacebookImageSize, reducedFacebookImageSize, context);

        // insertImage returns the new content URI as a string, or null if saving fails, and that
        // decides the result; title and description are fixed text.
        String savedUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Shared from exampleapps", "Shared from exampleapps");
        hideLoadingView(loadingViewParentFrameLayout);
        return savedUrl != null;
    }


    String stringWithTemplatesReplaced(String outtext) {
        // A single-element array lets the anonymous callback write back into the local result.
        final String[] ot = new String[1];
        ot[0] = outtext;
        // Organization name and website replace their placeholders only if the callback runs
        // before getOrganization returns; otherwise the lines below have already filled those
        // placeholders with defaults, and later writes to the array are not returned.
        OrganizationManager.getOrganization(false, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization item, ApiServiceErrorInfo errorInfo) {
                if (item == null) return;
                if (!ApiUtilities.isStringNullOrEmpty(item.name)) ot[0] = ot[0].replace(organizationNameTemplate, item.name);
                if (!ApiUtilities.isStringNullOrEmpty(item.webSiteUrl)) ot[0] = ot[0].replace(sourceUrlTemplate, item.webSiteUrl);
            }
        }, null);
        // Any source URL placeholder still left gets the fixed default URL.
        ot[0] = ot[0].replace(sourceUrlTemplate, ShareableContent.defaultSourceUrl);
        String productName = AppContext.context.getString(R.string.app_name);
        // The organization and product placeholders both fall back to the app name, and with an
        // empty app name they stay in the text. Example: with app_name "Foo", the footer becomes a
        // CRLF followed by "Shared from Foo. Download it from…".
        if (!productName.isEmpty()) {
            ot[0] = ot[0].replace(organizationNameTemplate, productName);
            ot[0] = ot[0].replace(productNameTemplate, productName);
        }
        return ot[0];
    }

    String sharedFooterText() {
        return stringWithTemplatesReplaced(defaultFooterText);
    }

    String sharedFooterHtml() {
        // Same text wrapped in small tags; the leading CRLF stays inside the markup.
        return "<small>" + stringWithTemplatesReplaced(defaultFooterText) + "</small>";
    }

    /**
     * Returns the parent frame layout, or null when the activity has no view tagged
     * mainViewFrameLayout; then no spinner is shown and hideLoadingView does nothing.
     */
    private FrameLayout addLoadingView(Context context) {
        Activity activity = (Activity)context;
        // render progress bar to show something is happening
        // we'll add this to the root view
        final FrameLayout loadingViewParentFrameLayout = (FrameLayout)activity.getWindow().getDecorView().getRootView().findViewWithTag("mainViewFrameLayout");
        if (loadingViewParentFrameLayout == null)
            return null;
        loadingProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // 200 by 200 pixels, centred in the frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200, Gravity.CENTER);
        loadingProgressBar.setLayoutParams(params);
        // On UI thread
        loadingViewParentFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                loadingViewParentFrameLayout.addView(loadingProgressBar);
            }
        });
        return loadingViewParentFrameLayout;
    }

    private void hideLoadingView(FrameLayout loadingViewParentFrameLayout) {
        if (loadingViewParentFrameLayout != null) {
            // Queued on the same view after the add, so removal runs once the spinner is attached.
            loadingViewParentFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The null check, together with clearing the field after removal, keeps a
                    // second hide from removing the spinner twice.
                    if (loadingProgressBar == null) return;
                    ViewManager vg = (ViewManager)loadingProgressBar.getParent();
                    vg.removeView(loadingProgressBar);
                    loadingProgressBar = null;
                }
            });
        }
    }

    /**
     * Ordinals serve as the permission request codes in both requestPermissions and
     * permissionGranted, so reordering the constants changes the codes sent.
     */
    private enum permissionRequestCodes {
        TextMessage,
        Email,
        Twitter,
        Facebook,
        PhotoGallery
    }
}
