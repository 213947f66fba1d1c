/*
 * Produces a local Uri for an image to attach when sharing. The image comes from whichever source
 * the chosen constructor supplied: an ImageAsset, a URL or a Bitmap. Each constructor sets only
 * one of the private fields, so getLocalUri in effect uses that one source through its fixed
 * asset, URL, bitmap order. It returns null when the source yields nothing.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.UrlUtilities;

public class SharedImageHelper {
    private ImageAsset imageAsset;
    private String imageUrl;
    private Bitmap bitmap;

    public SharedImageHelper(ImageAsset imageAsset) {
        this.imageAsset = imageAsset;
    }

    public SharedImageHelper(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public SharedImageHelper(Bitmap bitmap) { this.bitmap = bitmap; }

    public Uri getLocalUri(Context context, int targetWidth, int targetHeight) {
        Uri returnVal = null;

        //First priority = Use image asset and target dimensions if possible.
        String assetUrl = getUrlForAsset(targetWidth, targetHeight);
        if (assetUrl != null && !assetUrl.isEmpty()) {
            returnVal = UrlUtilities.getLocalUriForDownloadedImageUrl(context, assetUrl, targetWidth, targetHeight);
            if (returnVal != null) return returnVal;
        }

        //Second priority = Image URL with target dimensions
        if (!ApiUtilities.isStringNullOrEmpty(imageUrl)) {
            returnVal = UrlUtilities.getLocalUriForDownloadedImageUrl(context, imageUrl, targetWidth, targetHeight);
            if (returnVal != null) return returnVal;
        }

        //Third priority = Bitmap with target dimensions.
        if (bitmap != null) {
            returnVal = UrlUtilities.getLocalUriForBitmap(bitmap, targetWidth, targetHeight);
            if (returnVal != null) return returnVal;
        }

        return returnVal;
    }

    private String getUrlForAsset(int targetWidth, int targetHeight) {
        if (imageAsset == null) { return null; }
        // For YouTube assets the thumbnail URL is returned and the requested size is ignored.
        if (imageAsset.assetType == ImageAsset.MediaAssetType.YoutubeVideo) {
            return imageAsset.thumbnailUrl;
        } else {
            // A negative width or height selects the unsized source URL. For example, (-1, 300)
            // gives the source URL, while (0, 0) still asks for a sized URL.
            if (targetWidth < 0 || targetHeight < 0) {
                return imageAsset.getSourceUrlString();
            } else {
                return imageAsset.getAbsoluteUrlString(targetWidth, targetHeight);
            }
        }
    }
}
