package com.veltedor.MyAppAPI.Services;

import android.graphics.Bitmap;

/**
 * The result of an image upload: the bitmap actually uploaded (possibly scaled down) and the URL
 * it was uploaded to.
 */
public class UploadResponse {
    public Bitmap uploadBitmap;
    public String url;

    public UploadResponse(Bitmap uploadBitmap, String url) {
        this.uploadBitmap = uploadBitmap;
        this.url = url;
    }
}
