/*
 * Chooses image URLs for a requested display size and uploads bitmaps to blob storage.
 * getUrlForAsset picks a stored variant within 40% of the requested width or height, or else asks
 * the images endpoint for a resized copy. uploadImage first fetches an upload token for a
 * timestamped file name. uploadImageToStorage then shrinks the bitmap to at most MAX_IMAGE_SIZE on
 * its longer side, compresses it to JPEG and PUTs the bytes to the token URL, passing progress on
 * to the caller.
 */
package com.veltedor.MyAppAPI.Services;

import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.ArrayMap;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallbackWithProgress;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.ImageAssetItem;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class ImageAssetService {

    /**
     * The longest side, in pixels, that an uploaded image keeps.
     */
    private static int MAX_IMAGE_SIZE = 2000; // change this to increase image upload quality (slows upload times)

    private static final double MAX_PERCENT_DIFF_FOR_MATCHING_URL = 0.4; // used for approximating image size to fit our needs

    public static String getUrlForAsset(ImageAsset asset, int width, int height) {
        String validUrl = null;

        // An asset without sized variants yields its thumbnail URL, and a null asset yields null.
        if (asset == null || asset.images.size() == 0) {
            return asset != null ? asset.thumbnailUrl : validUrl;
        }

        ImageAssetItem widestItem = null;
        // use an item close enough in width or height; otherwise remember the widest one
        for (ImageAssetItem item : asset.images) {
            // Compares relative differences: asking for 300 wide and finding 400 gives 100/300 =
            // 0.33, which is under 0.4, so that item's URL is used. The first item in list order
            // that matches wins.
            if ((double) Math.abs(item.width - width) / width < MAX_PERCENT_DIFF_FOR_MATCHING_URL ||
                    (double) Math.abs(item.height - height) / height < MAX_PERCENT_DIFF_FOR_MATCHING_URL) {
                return item.url;
            } else if (widestItem == null || item.width > widestItem.width) {
                widestItem = item;
            }
        }

        // if the widest item is large enough, request a copy sized to the given width and height
        // Never null here, because images is non-empty and no item matched. The server URL asks
        // for a copy at exactly width by height.
        if (widestItem.width >= width && widestItem.height >= height) {
            validUrl = ApiConstants.Services.imagesUrl() + "/" + asset.id + "/" + width + "/" +
                    height + "/file";
        } else {
            // When the widest image is smaller than requested in some dimension, it is used as it
            // is rather than fetching an upscaled copy.
            validUrl = widestItem.url;
        }

        return validUrl;
    }

    public static void uploadImage(final Bitmap image, final String filename, final ApiServiceCallbackWithProgress<UploadResponse> callback) {
        // A timestamp to the second keeps the names of uploads made in different seconds distinct;
        // photo becomes photo_, the 14 digits, and .jpeg.
        String finalFilename = filename + "_" +
                DateFormat.format("yyyyMMddHHmmss", new Date()).toString() + ".jpeg";
        String url = ApiConstants.Services.getSasTokenUrl(finalFilename);
        ApiService.apiRequest(url, HttpRequestType.GET, true, new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                if (errorInfo != null) {
                    callback.result(null, errorInfo);
                    return;
                }

                // The Token value is used as the full upload URL in the next step.
                final String token = new JsonParseHelper(result.jsonObject).getAsString("Token");
                // A missing token is reported with code 0 before any upload starts.
                if (token == null) {
                    callback.result(null, new ApiServiceErrorInfo(0, "Error", "Error uploading image." ));
                    return;
                }

                uploadImageToStorage(image, token, new ApiServiceCallbackWithProgress<Bitmap>() {
                    @Override
                    public void progress(int progressAmount) {
                        callback.progress(progressAmount);
                    }

                    @Override
                    public void result(final Bitmap result, ApiServiceErrorInfo errorInfo) {
                        // The token is returned together with the uploaded, possibly scaled,
                        // bitmap even on failure, so errorInfo is what tells success from failure.
                        callback.result(new UploadResponse(result, token), errorInfo);
                    }
                });
            }
        });
    }

    private static void uploadImageToStorage(final Bitmap image, String url, final ApiServiceCallbackWithProgress<Bitmap> callback) {
        final Bitmap newImage;

        // Images within the bound on both sides are uploaded unscaled.
        if (image.getWidth() <= MAX_IMAGE_SIZE && image.getHeight() <= MAX_IMAGE_SIZE) {
            newImage = image;
        } else if ((double) image.getWidth() / image.getHeight() > 1) {
            newImage = Bitmap.createScaledBitmap(image, MAX_IMAGE_SIZE, (int) (image.getHeight() * ((double) MAX_IMAGE_SIZE / image.getWidth())), false);
        } else {
            newImage = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ((double) MAX_IMAGE_SIZE / image.getHeight())), MAX_IMAGE_SIZE, false);
        }

        // important to send headers with this specific data or azure (to which we are uploading) will give an error
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("x-ms-blob-type", "BlockBlob");
        headers.put("x-ms-blob-content-type", "image/jpeg");
        headers.put("Content-Type", "image/jpeg");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 30 out of 100 trades detail for a smaller upload.
        newImage.compress(Bitmap.CompressFormat.JPEG, 30, stream);
        byte[] byteArray = stream.toByteArray();
        // The storage answer is not read; only errorInfo and the scaled bitmap reach the caller.
        ApiService.apiRequestWithByteArrayPostData(url, HttpRequestType.PUT, headers, byteArray, new ApiServiceCallbackWithProgress<GenericJsonSerializableObject>() {
            @Override
            public void progress(int progressAmount) {
                callback.progress(progressAmount);
            }

            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                callback.result(newImage, errorInfo);
            }
        });
    }
}
