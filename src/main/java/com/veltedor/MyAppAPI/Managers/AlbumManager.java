package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Services.AlbumService;

import java.util.List;

/**
 * The album manager manages albums
 */
public class AlbumManager {

    private static List<Album> list;

    /**
     * Get the album details for a given albumId
     *
     * @param albumId The id of the album needed
     * @param callback The callback containing the Album with its image assets
     */
    public static void getAlbumDetails(int albumId, ApiServiceCallback<Album> callback) {
        // There is no caching here. Every call goes to the service, and the callback is passed
        // through unchanged.
        AlbumService.getAlbumDetails(albumId, callback);
    }

    /**
     * Add an image to an album
     *
     * @param filePath filePath of the image
     * @param width width of the image
     * @param height height of the image
     * @param album the album to add the image to
     * @param callback the callback containing the modified "album"
     */
    public static void addImage(String filePath, int width, int height, final Album album, ApiServiceCallback<Album> callback) {

        final ApiServiceCallback finalCallback = callback;

        // The album passed in is changed in place, and that same instance is handed to the
        // callback, so holders of it see the new image without reloading.
        AlbumService.addImage(filePath, width, height, album.id, new ApiServiceCallback<ImageAsset>() {

            @Override
            public void result(ImageAsset object, ApiServiceErrorInfo errorInfo) {

                // If an image was returned, add it to the list of images in that album. If not, do nothing.
                if (object != null){
                    // On failure nothing is added, but the callback still receives the unchanged
                    // album together with the error info.
                    album.imageAssets.add(object);
                }

                // Call final (actual) callback.
                finalCallback.result(album, errorInfo);
            }
        });
    }

}
