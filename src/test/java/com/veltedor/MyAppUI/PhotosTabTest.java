/*
 * UI tests for the Photos tab, run against the test server. They cover folder navigation, category
 * filtering, the image grid and swipe viewer, sharing, video playback, and uploads from the
 * gallery or camera. openPhotos signs in, waits for the news request, and switches to the Photos
 * tab. openAlbum and openImage go deeper from there, and shown finds the fragment of a given class
 * in the activity's manager. The upload tests chain startUpload, a picker activity whose result is
 * fed back into the tab activity through Robolectric shadows, and counting blob PUT requests in
 * the server log.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Managers.MembersManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.CameraAndImageSelection.CameraOrImagePickerActivity;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Photos.PhotosGalleryFragment;
import com.veltedor.MyAppUI.Photos.PhotosGallerySingleImageFragment;
import com.veltedor.MyAppUI.Photos.PhotosGallerySwipeImagesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PhotosTabTest extends UiTestBase {

    private static final String JAMIE = "jamie.lee@company.example", PRIYA = "priya.nair@company.example";

    private MainTabBarActivity tabs;
    private ListView albums;

    /** Jamie: categories 1 and 3, may not upload; Priya: all categories, may upload. */
    private void openPhotos(String email) {
        // The password is chosen from the email, so only the two accounts above are supported.
        tabs = mainTabs(email, email.equals(JAMIE) ? "Lee-Secret9" : "Priya2024!");
        // The News tab asks for the feed once it has the member, whose categories Photos reads.
        await(() -> server.requestLog().stream().anyMatch(line -> line.contains("/news?")));
        showPhotosTab();
    }

    private void showPhotosTab() {
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_photos);
        // The list view is looked up inside the condition because it exists only once the Photos
        // fragment has been created. The wait also continues until the loading message is gone.
        await(() -> (albums = tabs.findViewById(R.id.albumListView)) != null && !"Loading photos…".equals(message()));
    }

    private String message() {
        TextView message = tabs.findViewById(R.id.messageTextView);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < albums.getCount(); i++) names.add(((Album) albums.getItemAtPosition(i)).name);
        return names;
    }

    private void tap(String name) {
        int position = names().indexOf(name);
        albums.performItemClick(albums.getAdapter().getView(position, null, albums), position, position);
        settle();
    }

    private void back() {
        tabs.onBackPressed();
        settle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        T found = null;
        // If several fragments of the type exist, the last one in the manager's list is returned.
        // Returns null if none exists.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) if (type.isInstance(fragment)) found = type.cast(fragment);
        return found;
    }

    /** The album's grid once its images are in. */
    private GridView openAlbum(String email, String folder, String album, int images) {
        openPhotos(email);
        tap(folder);
        tap(album);
        GridView grid = shown(PhotosGalleryFragment.class).getView().findViewById(R.id.gridView);
        // Waits until the grid has exactly the expected number of images.
        await(() -> grid.getCount() == images);
        return grid;
    }

    private PhotosGallerySwipeImagesFragment openImage(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        settle();
        return shown(PhotosGallerySwipeImagesFragment.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(View root) {
        return ((Toolbar) root.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void foldersOpenTheirChildrenAndBackGoesToTheParent() {
        openPhotos(PRIYA);
        // The root folder is requested as album 0.
        assertTrue(server.requestLog().contains("GET /api/albums/0"));
        assertEquals(Arrays.asList("Events", "Office", "Archive"), names());
        // A folder's row shows how many child albums it holds.
        assertEquals("Children albums: 2", text(albums.getAdapter().getView(0, null, albums), R.id.contentTextView));
        tap("Events");
        assertEquals(Arrays.asList("Spring Gala", "Workshops"), names());
        back();
        tap("Archive");
        tap("Last Year");
        assertEquals(Arrays.asList("Harbor Clean-up"), names());
        back();
        // Back from a folder's contents returns to its parent's list, one level at a time.
        assertEquals(Arrays.asList("Last Year"), names());
        back();
        back();
        assertEquals(Arrays.asList("Events", "Office", "Archive"), names());
    }

    @Test
    public void albumsForCategoriesTheMemberLacksAreHidden() {
        openPhotos(JAMIE);
        tap("Events");
        // Workshops is for category 2 only.
        assertEquals(Arrays.asList("Spring Gala"), names());
    }

    @Test
    public void anAlbumOpensItsImageGrid() {
        GridView grid = openAlbum(JAMIE, "Events", "Spring Gala", 3);
        assertEquals("Spring Gala", title(shown(PhotosGalleryFragment.class).getView()));
        assertEquals("Gala entrance", ((ImageAsset) grid.getItemAtPosition(0)).caption);
        // This member may not upload, so the upload button is invisible.
        assertEquals(View.INVISIBLE, shown(PhotosGalleryFragment.class).getView().findViewById(R.id.uploadButton).getVisibility());
    }

    @Test
    public void anImageOpensTheSwipeViewerWithItsDetails() {
        GridView grid = openAlbum(JAMIE, "Events", "Spring Gala", 3);
        PhotosGallerySwipeImagesFragment viewer = openImage(grid, 2);
        View view = viewer.getView();
        // The toolbar title is the 1-based position over the image count. Position 2 of three
        // images gives "3 / 3".
        assertEquals("3 / 3", title(view));
        assertEquals("Gala toast", text(view, R.id.captionTextView));
        assertEquals("Uploaded by Alex Morgan", text(view, R.id.uploadedByTextView));
        assertEquals(DateAgo.timeAgo(((ImageAsset) grid.getItemAtPosition(2)).createdOn), text(view, R.id.postedDateTextView));

        ((ViewPager) view.findViewById(R.id.pager)).setCurrentItem(0);
        settle();
        assertEquals("1 / 3", title(view));
        assertEquals("Gala entrance", text(view, R.id.captionTextView));
        // The first image's uploaded-by line is empty.
        assertEquals("", text(view, R.id.uploadedByTextView));

        back();
        // The first back closes the viewer and leaves the grid. The second back returns to the
        // folder's album list.
        assertEquals(null, shown(PhotosGallerySwipeImagesFragment.class));
        assertNotNull(shown(PhotosGalleryFragment.class));
        back();
        assertEquals(null, shown(PhotosGalleryFragment.class));
        assertEquals(Arrays.asList("Spring Gala"), names());
    }

    @Test
    public void leavingTheSwipeViewTakesItsPagesAlong() {
        openImage(openAlbum(JAMIE, "Events", "Spring Gala", 3), 1);
        back();
        // Closing the viewer also removes its single-image page fragments.
        assertEquals(null, shown(PhotosGallerySingleImageFragment.class));
    }

    @Test
    public void anAlbumThatFailsToLoadOpensEmpty() {
        openPhotos(JAMIE);
        tap("Events");
        // Spring Gala is deleted on the server after the list showed it.
        server.data().getAsJsonArray("Albums").remove(1);
        tap("Spring Gala");
        View gallery = shown(PhotosGalleryFragment.class).getView();
        assertEquals("Spring Gala", title(gallery));
        // The gallery still opens with the album's title but with no images.
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gridView)).getCount());
    }

    @Test
    public void albumsForTheMembersCategoriesShowWhenNoMemberIsInMemoryYet() throws Exception {
        tabs = mainTabs(PRIYA, "Priya2024!");
        await(() -> server.requestLog().stream().anyMatch(line -> line.contains("/news?")));
        // As when the system brings the app back on this tab: nothing is in memory.
        Field member = MembersManager.class.getDeclaredField("member");
        member.setAccessible(true);
        member.set(null, null);
        showPhotosTab();
        tap("Events");
        assertEquals(Arrays.asList("Spring Gala", "Workshops"), names());
    }

    @Test
    public void anImageClearedBeforeItsViewHasASizeLoadsNothing() {
        // The asset is set and then cleared before the view has had a layout. Laying it out
        // afterwards must leave it GONE.
        ImageAssetImageView view = new ImageAssetImageView(start());
        view.setAsset(new ImageAsset(), View.GONE);
        view.setAsset(null, View.GONE);
        view.layout(0, 0, 100, 100);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void shareOpensTheChooser() {
        View viewer = openImage(openAlbum(JAMIE, "Events", "Spring Gala", 3), 0).getView();
        settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.shareButton).getVisibility());
        viewer.findViewById(R.id.shareButton).performClick();
        assertNotNull(awaitDialog("Share to..."));
    }

    @Test
    public void shareIsHiddenWhenTheOrganizationDisablesPhotoSharing() {
        // The organization's FeatureJson turns off photo sharing, which hides the viewer's share
        // button.
        server.data().getAsJsonArray("Organizations").get(0).getAsJsonObject().addProperty("FeatureJson", "{\"DisablePhotoShare\":\"True\"}");
        View viewer = openImage(openAlbum(JAMIE, "Events", "Spring Gala", 3), 0).getView();
        await(() -> viewer.findViewById(R.id.shareButton).getVisibility() == View.GONE);
    }

    @Test
    public void aVideoShowsItsPlayButton() {
        // Marks the image at index 7 as a video with AssetType 2. The album row's counts then
        // split images from videos, and only that grid cell shows a play icon.
        server.data().getAsJsonArray("Images").get(7).getAsJsonObject().addProperty("AssetType", 2);
        GridView grid = openAlbum(JAMIE, "Events", "Spring Gala", 3);
        assertEquals("Images: 2 Videos: 1", text(albums.getAdapter().getView(names().indexOf("Spring Gala"), null, albums), R.id.contentTextView));
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.playIcon).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.playIcon).getVisibility());

        PhotosGallerySwipeImagesFragment viewer = openImage(grid, 1);
        ImageAsset video = (ImageAsset) grid.getItemAtPosition(1);
        View page = null;
        // The viewer's pages are child fragments. The page for the video is found by matching its
        // asset id.
        for (Fragment fragment : viewer.getChildFragmentManager().getFragments()) {
            if (fragment instanceof PhotosGallerySingleImageFragment && ((PhotosGallerySingleImageFragment) fragment).imageAsset.id == video.id) page = fragment.getView();
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.playVideoButton).getVisibility());
        page.findViewById(R.id.playVideoButton).performClick();
        // The play button starts an activity for the video's media URL.
        assertEquals(video.mediaUrl, shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    private static byte[] png(int width, int height) throws IOException {
        // Encodes a blank RGB image of the given size as PNG bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Priya on Spring Gala taps Upload; returns the picker it opens. */
    private CameraOrImagePickerActivity startUpload() {
        openAlbum(PRIYA, "Events", "Spring Gala", 3);
        View upload = shown(PhotosGalleryFragment.class).getView().findViewById(R.id.uploadButton);
        await(() -> upload.getVisibility() == View.VISIBLE);
        upload.performClick();
        CameraOrImagePickerActivity picker = next(tabs, CameraOrImagePickerActivity.class);
        // The picker is asked to allow several images.
        assertTrue(picker.getIntent().getBooleanExtra("multipleSelection", false));
        return picker;
    }

    /** Picks images in the gallery the picker opens and hands its answer back to the album. */
    private void pickFromGallery(CameraOrImagePickerActivity picker, int count) throws IOException {
        byte[] png = png(120, 80);
        find(picker, Button.class, "Gallery").performClick();
        // The Gallery button starts a GET_CONTENT request for a result, with multiple selection
        // allowed.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = null;
        // For each image, registers a content URI that supplies the same PNG bytes. The first URI
        // creates the ClipData and the others are added to it.
        for (int i = 1; i <= count; i++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + i);
            shadowOf(tabs.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivers the gallery's result to the picker. answer then forwards the picker's own
        // result to the tab activity.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, picked);
        answer(picker);
    }

    private void answer(CameraOrImagePickerActivity picker) {
        // The picker must have finished with its result set. Its result code and intent are then
        // passed back as the reply to the request that started it.
        assertTrue(picker.isFinishing());
        shadowOf(tabs).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private long uploads() {
        // Each uploaded file appears in the log as one PUT request to the blob storage path.
        return server.requestLog().stream().filter(line -> line.startsWith("PUT /api/storage/blobs/")).count();
    }

    @Test
    public void severalImagesPickedInTheGalleryAreUploadedIntoTheAlbum() throws IOException {
        pickFromGallery(startUpload(), 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please wait", shadowOf(progress).getTitle().toString());
        GridView grid = shown(PhotosGalleryFragment.class).getView().findViewById(R.id.gridView);
        // 3 existing images plus 2 uploads gives 5.
        await(() -> grid.getCount() == 5);
        assertEquals(2, uploads());
        assertEquals(5, server.album(2).getAsJsonArray("ImageIds").size());
        // After the uploads, the progress dialog reached 100 and was dismissed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploaded() throws IOException {
        CameraOrImagePickerActivity picker = startUpload();
        find(picker, Button.class, "Camera").performClick();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo where the capture intent's output URI points, the cache's shared_images
        // folder under the URI's last segment, as a camera app would.
        try (FileOutputStream out = new FileOutputStream(new File(new File(picker.getCacheDir(), "shared_images"), output.getLastPathSegment()))) {
            out.write(png(90, 160));
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        answer(picker);
        GridView grid = shown(PhotosGalleryFragment.class).getView().findViewById(R.id.gridView);
        await(() -> grid.getCount() == 4);
        // The fourth image id in the album is the new photo. It is credited to member 5, the
        // uploader.
        JsonObject added = server.image(server.album(2).getAsJsonArray("ImageIds").get(3).getAsInt());
        assertEquals(5, added.get("UserMemberId").getAsInt());
        assertEquals(1, uploads());
    }

    @Test
    public void anUploadErrorIsShownAndStopsTheRest() throws IOException {
        CameraOrImagePickerActivity picker = startUpload();
        // The server no longer lets Priya upload.
        server.data().getAsJsonArray("Members").get(4).getAsJsonObject().getAsJsonArray("Memberships").get(0).getAsJsonObject()
                .addProperty("CanUploadMedia", false);
        pickFromGallery(picker, 2);
        assertNotNull(awaitDialog("The member may not upload media."));
        settle();
        // One PUT is made, then the error stops the second. The album keeps its three images, both
        // on the server and in the grid.
        assertEquals(1, uploads());
        assertEquals(3, server.album(2).getAsJsonArray("ImageIds").size());
        assertEquals(3, ((GridView) shown(PhotosGalleryFragment.class).getView().findViewById(R.id.gridView)).getCount());
    }

    @Test
    public void aFailedLoadShowsTheNoAlbumsMessage() {
        // Without "Albums" data the load fails. The no-albums message shows over an empty list.
        server.data().remove("Albums");
        openPhotos(JAMIE);
        assertEquals("There are no albums yet.", message());
        assertEquals(0, albums.getCount());
    }
}
