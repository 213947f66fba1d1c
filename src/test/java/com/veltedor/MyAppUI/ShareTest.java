/*
 * Drives sharing from the news detail, the event detail, three social feed rows and the photo
 * viewer, and checks the intent that each chooser pick starts. installApp registers fake
 * ACTION_SEND receivers with Robolectric's package manager before the tabs open, so the chooser
 * lists them. choose clicks a share button, reads the "Share to..." dialog's rows and taps one.
 * started then waits for the intent the tabs screen launched. The single test keeps tabs and feed
 * in fields across its steps and closes each detail screen with back before opening the next row.
 * It ends by checking the seven statistics the server counted.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeAppCallAttachmentStore;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Photos.PhotosGalleryFragment;
import com.veltedor.MyAppUI.Photos.PhotosGallerySwipeImagesFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Sharing from each screen that offers it, to the apps found on the device. The share provider
 * (a FileProvider) keeps the cache directory it first saw for the whole process, so this test has
 * a sandbox of its own (the setting only makes its class loader differ), as a fresh app start has.
 */
@Config(instrumentedPackages = "com.veltedor.MyAppAPI.Managers.ShareManager.ShareFileProvider")
public class ShareTest extends UiTestBase {

    /**
     * Set by the test before any helper runs; started, attachedImageWidth, openFeedItem, back and
     * shown all read it.
     */
    private MainTabBarActivity tabs;
    private ListView feed;

    /** An app on the device that takes ACTION_SEND of these types. */
    private static void installApp(String packageName, String... types) throws Exception {
        // Each package gets one activity named after it, so a second call for the same package
        // reuses the activity that addActivityIfNotPresent registered first and only adds another
        // filter.
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit startActivity resolution matches only filters with the default category, so
        // without it the app would not be offered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // All types go on the one filter; the email app gets only "text/plain", yet all three apps
        // are listed for the news share.
        for (String type : types) filter.addDataType(type);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /** Opens the chooser with the button and picks the target; returns the targets it listed. */
    private static List<String> choose(View button, String target) {
        button.performClick();
        // The chooser is a platform AlertDialog whose list rows are the target labels as strings.
        ListView items = ((AlertDialog) awaitDialog("Share to...")).getListView();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) targets.add((String) items.getItemAtPosition(i));
        // The target must be among the labels. The full list goes back so callers can check the
        // order, e.g. Message, Email, Twitter for the news detail.
        int position = targets.indexOf(target);
        // The row view is built fresh from the adapter and the position also serves as the id,
        // which is enough for the dialog's click listener.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        return targets;
    }

    private Intent started() {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda. Each call takes one intent
        // off the queue, so callers call this once per expected start, in order.
        await(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The width of the image attached to the intent, read through the app's share provider. */
    private int attachedImageWidth(Intent intent) throws Exception {
        // The attachment arrives as a content URI in EXTRA_STREAM.
        Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must be the app's own share provider, so the bytes read below come through
        // it.
        assertEquals("com.veltedor.MyAppUI.shareprovider", image.getAuthority());
        try (InputStream in = tabs.getContentResolver().openInputStream(image)) {
            // Decoding gives the width that tells the sizes apart: 300 for the news and event
            // shares, against 800 for the full photo from the viewer.
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    private View openFeedItem(int position) {
        // The tap goes to the list's item click listener, and settle gives the detail screen time
        // to come up.
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, position);
        settle();
        // The caller looks for the share button in the root view of the fragment added under the
        // tag "detailFragment".
        return tabs.getSupportFragmentManager().findFragmentByTag("detailFragment").getView();
    }

    private void back() {
        tabs.onBackPressed();
        // Pops the detail screen and waits, so the next step starts from the feed again.
        settle();
    }

    private void openAlbum(ListView albums, String name) {
        // Walks from row 0 until an Album has exactly that name; nothing stops at the end, so the
        // name must be listed.
        int position = 0;
        while (!((Album) albums.getItemAtPosition(position)).name.equals(name)) position++;
        albums.performItemClick(albums.getAdapter().getView(position, null, albums), position, position);
        settle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        T found = null;
        // With more than one match, the last one in the manager's list is returned; with none,
        // null.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) if (type.isInstance(fragment)) found = type.cast(fragment);
        return found;
    }

    /** The Facebook session this test signs the member in to does not outlive it. */
    @After
    public void signOutOfFacebook() {
        // Clears the token the test sets before the photo share, so a later test does not start
        // signed in to Facebook.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void eachScreenSharesItsContentToTheTargetsFoundForIt() throws Exception {
        // The three apps appear in the chooser as Message, Email and Twitter, in this order.
        installApp("com.android.mms", "text/plain", "image/*");
        installApp("com.android.email", "text/plain");
        installApp("com.twitter.android", "text/plain", "image/*");
        tabs = mainTabs("jamie.lee@company.example", "Lee-Secret9");
        feed = tabs.findViewById(R.id.newsListView);
        // The feed fills from the server after sign-in; row indexes below assume its order.
        await(() -> feed.getCount() > 0);

        // News detail to Email: HTML text and subject, the photo at email size; storage asked first.
        assertEquals(Arrays.asList("Message", "Email", "Twitter"), choose(openFeedItem(0).findViewById(R.id.newsShareButton), "Email"));
        // Picking Email first starts the permission request. allowRequestedPermissions takes that
        // intent off the queue and allows it, so started sees the email intent next.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, allowRequestedPermissions(tabs));
        Intent email = started();
        // Email is sent with ACTION_SENDTO and mailto: data, not with ACTION_SEND like the other
        // targets.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("I thought you might be interested in this!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The text is checked with contains because more text is wrapped around these lines.
        assertTrue(text, text.contains("Welcome to the new member app\n\nNews, events, photos and the member directory now live in one app."));
        assertTrue(text, text.contains("Shared from MyApp. Download it from the App Store or Google Play."));
        assertEquals(300, attachedImageWidth(email));
        back();

        // Event detail to Message: the event's text with its photo.
        choose(openFeedItem(1).findViewById(R.id.shareButton), "Message");
        Intent message = started();
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertEquals("image/*", message.getType());
        // Only the start is compared, since the start date follows; the lines are separated by
        // \r\n.
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Remind me to tell you about this event from Harbor City Business Chamber.\r\nNetworking Breakfast\r\nEvent startDate: "));
        assertEquals(300, attachedImageWidth(message));
        back();

        // The Facebook, Twitter and Instagram rows, each to one target.
        choose(feed.getAdapter().getView(2, null, feed).findViewById(R.id.facebookShareButton), "Twitter");
        // The row buttons are clicked on views built fresh from the adapter. Row 2's Facebook
        // share button opens the same chooser, and Twitter is picked.
        Intent tweet = started();
        // The Twitter share is aimed at that one package.
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Ribbon cutting this morning at the new Pier 9 warehouse. Congratulations to the whole team! via @exampleapps",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        // Only the presence of an image is checked here.
        assertTrue(attachedImageWidth(tweet) > 0);
        // The row 3 share carries the post's link and the app's trailer line.
        choose(feed.getAdapter().getView(3, null, feed).findViewById(R.id.shareButton), "Message");
        assertEquals("Early-bird tickets for the Regional Business Expo are on sale now. Members save 20%.\r\n"
                + "https://twitter.com/harborcitychamber/status/1100000000000000004\r\n\r\nShared from MyApp. Download it from the App Store or Google Play.",
                started().getStringExtra(Intent.EXTRA_TEXT));
        choose(feed.getAdapter().getView(4, null, feed).findViewById(R.id.shareButton), "Twitter");
        assertEquals("https://www.instagram.com/p/Bx7aQ2LhG5e/ via @exampleapps", started().getStringExtra(Intent.EXTRA_TEXT));

        // The photo viewer: the photo goes to Facebook (the member is signed in to it) and Photos.
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_photos);
        ListView[] albums = new ListView[1];
        // Waits for the Photos tab to create its album list and for the list to fill.
        await(() -> (albums[0] = tabs.findViewById(R.id.albumListView)) != null && albums[0].getCount() > 0);
        openAlbum(albums[0], "Events");
        // The same ListView is searched again after opening Events.
        openAlbum(albums[0], "Spring Gala");
        GridView grid = shown(PhotosGalleryFragment.class).getView().findViewById(R.id.gridView);
        // The album is expected to hold three photos; the first is opened in the swipe viewer.
        await(() -> grid.getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        settle();
        // Both shares below reuse this one button.
        View shareButton = shown(PhotosGallerySwipeImagesFragment.class).getView().findViewById(R.id.shareButton);

        // With this token set and INTERNET granted, the list below includes Facebook as well as
        // Photos, neither of which came from installApp.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-jamie", FacebookSdk.getApplicationId(), "10002", null, null, null, null, null, null));
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals(Arrays.asList("Message", "Email", "Facebook", "Twitter", "Photos"), choose(shareButton, "Facebook"));
        // The Facebook share arrives as the SDK's protocol arguments bundle.
        Bundle facebook = started().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("share", facebook.getString("action"));
        // The first two path segments of the media URI are the call's UUID and the attachment
        // name, which open the file in the SDK's attachment store.
        List<String> photo = Uri.parse(facebook.getBundle("params").getStringArray("media")[0]).getPathSegments();
        assertEquals(800, BitmapFactory.decodeFile(NativeAppCallAttachmentStore.openAttachment(UUID.fromString(photo.get(0)), photo.get(1)).getPath()).getWidth());

        ShadowContentResolver mediaStore = shadowOf(tabs.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the MediaStore URI ending in 1 are captured in saved; the shadow
        // resolver hands out that id for the first insert.
        mediaStore.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        choose(shareButton, "Photos");
        // Waits for an update to be recorded before the inserted row and the bytes are checked.
        await(() -> !mediaStore.getUpdateStatements().isEmpty());
        assertEquals("Shared from exampleapps", mediaStore.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(800, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());

        // Each share is counted: content type and the target's type.
        await(() -> server.statistics().stream().filter(s -> s.get("ActionType").getAsInt() == 4).count() == 7);
        // Each pair is content type then target type, in share order. News to Email gives "1 1",
        // event to Message "2 2", and the three rows give 4, 5 and 6. The photo gives 3 with
        // Facebook 5 and Photos 3.
        assertEquals("[1 1, 2 2, 4 4, 5 2, 6 4, 3 5, 3 3]", server.statistics().stream().filter(s -> s.get("ActionType").getAsInt() == 4)
                .map(s -> s.get("MetaInt") + " " + s.getAsJsonArray("MetaStrings").get(1).getAsString()).collect(Collectors.toList()).toString());
    }
}
