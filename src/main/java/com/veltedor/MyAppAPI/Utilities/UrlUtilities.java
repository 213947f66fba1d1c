package com.veltedor.MyAppAPI.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.ImageAssetItem;
import com.veltedor.MyAppAPI.Services.ImageAssetService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images and turns them into files other apps may read. Everything here blocks, so it
 * runs off the main thread; failures give null.
 */
public class UrlUtilities {

    /**
     * Must match the ShareFileProvider's android:authorities in the manifest.
     */
    private static final String SHARE_AUTHORITY = "com.veltedor.MyAppUI.shareprovider";
    /**
     * Under the app's cache directory; res/xml/share_file_paths.xml exposes it.
     */
    private static final String SHARED_IMAGES_DIR = "shared_images";

    /**
     * The asset's image near width x height (see ImageAssetService.getUrlForAsset). A negative
     * width or height asks for the full size: the largest stored copy, or the thumbnail when the
     * asset has no copies.
     */
    public static Bitmap getBitmapForAsset(ImageAsset asset, int width, int height, Context context) {
        if (asset == null)
            return null;
        String url;
        if (width < 0 || height < 0) {
            ImageAssetItem largest = null;
            for (ImageAssetItem item : asset.images) {
                if (largest == null || (long) item.width * item.height > (long) largest.width * largest.height)
                    largest = item;
            }
            url = (largest != null) ? largest.url : asset.thumbnailUrl;
        } else {
            url = ImageAssetService.getUrlForAsset(asset, width, height);
        }
        return downloadBitmap(url);
    }

    /**
     * Downloads the image, shrinks it to fit width x height (when both are positive), and saves
     * it as a JPEG in the cache's shared_images directory. Returns the file's content Uri.
     */
    public static Uri getLocalUriForDownloadedImageUrl(Context context, String url, int width, int height) {
        return saveForSharing(context, downloadBitmap(url), width, height);
    }

    /**
     * Saves the bitmap as getLocalUriForDownloadedImageUrl does, through AppContext.context.
     */
    public static Uri getLocalUriForBitmap(Bitmap bitmap, int width, int height) {
        return saveForSharing(AppContext.context, bitmap, width, height);
    }

    /**
     * The bitmap turned upright by the EXIF orientation of the image behind uri (90, 180 or 270
     * degrees); it comes back unchanged when there is no rotation to apply, and before Android 7,
     * where EXIF cannot be read from a stream.
     */
    public static Bitmap getRotatedBitmap(Context context, Uri uri, Bitmap bitmap) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return bitmap;
        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null)
                return bitmap;
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap downloadBitmap(String url) {
        if (ApiUtilities.isStringNullOrEmpty(url))
            return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception | OutOfMemoryError e) {
            // A full-size image may not fit in memory; callers then retry smaller.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Uri saveForSharing(Context context, Bitmap bitmap, int width, int height) {
        if (context == null || bitmap == null)
            return null;
        if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            double scale = Math.min((double) width / bitmap.getWidth(), (double) height / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        try {
            File directory = new File(context.getCacheDir(), SHARED_IMAGES_DIR);
            if (!directory.isDirectory() && !directory.mkdirs())
                return null;
            // A new file per share, so an app still reading an earlier one is not disturbed.
            File file = File.createTempFile("shared_", ".jpg", directory);
            try (OutputStream output = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output))
                    return null;
            }
            return FileProvider.getUriForFile(context, SHARE_AUTHORITY, file);
        } catch (Exception e) {
            return null;
        }
    }
}
