package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ImageAsset;

/**
 * Photo albums. Album id 0 is the root folder of the current organization.
 */
public class AlbumService {

    public static void getAlbumDetails(int albumId, ApiServiceCallback<Album> callback) {
        ApiService.apiRequest(ApiConstants.Services.baseUrl() + "/albums/" + albumId, HttpRequestType.GET, true, callback);
    }

    /**
     * Adds an uploaded image (its upload URL and size) to an album; answers the new ImageAsset.
     */
    public static void addImage(String url, int width, int height, int albumId, ApiServiceCallback<ImageAsset> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Url", url);
        body.addProperty("Width", width);
        body.addProperty("Height", height);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/albums/" + albumId + "/images", HttpRequestType.POST, body, true, callback);
    }
}
