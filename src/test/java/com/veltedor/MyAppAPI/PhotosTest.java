package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.gson.JsonArray;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallbackWithProgress;
import com.veltedor.MyAppAPI.Managers.AlbumManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Services.ImageAssetService;
import com.veltedor.MyAppAPI.Services.UploadResponse;
import com.veltedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PhotosTest extends ServerTestBase {

    private Album album(int id) {
        final Answer<Album> answer = new Answer<>();
        AlbumManager.getAlbumDetails(id, new ApiServiceCallback<Album>() {
            public void result(Album album, ApiServiceErrorInfo error) { answer.set(album, error); }
        });
        answer.await();
        assertNull(answer.error);
        return answer.result;
    }

    private static List<Integer> ids(List<Album> albums) {
        List<Integer> ids = new ArrayList<>();
        for (Album album : albums) ids.add(album.id);
        return ids;
    }

    /** Uploads a picture as the gallery screen does, then adds it to the album. */
    private Answer<Album> uploadAndAdd(Album album) {
        final Answer<UploadResponse> upload = new Answer<>();
        ImageAssetService.uploadImage(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), String.valueOf(album.id),
                new ApiServiceCallbackWithProgress<UploadResponse>() {
                    public void progress(int percent) { }
                    public void result(UploadResponse result, ApiServiceErrorInfo error) { upload.set(result, error); }
                });
        upload.await();
        assertNull(upload.error);

        final Answer<Album> added = new Answer<>();
        AlbumManager.addImage(upload.result.url, upload.result.uploadBitmap.getWidth(), upload.result.uploadBitmap.getHeight(), album,
                new ApiServiceCallback<Album>() {
                    public void result(Album result, ApiServiceErrorInfo error) { added.set(result, error); }
                });
        return added.await();
    }

    @Test
    public void albumDetailsHoldTheFolderTree() {
        login("alex.morgan@company.example", "Harbor#2024", 1);
        Album root = album(0);

        assertEquals(Arrays.asList(1, 4, 5), ids(root.childAlbums));
        assertEquals(Arrays.asList(2, 3), ids(root.childAlbums.get(0).childAlbums));
        assertEquals(Arrays.asList(7), ids(root.childAlbums.get(2).childAlbums.get(0).childAlbums));
    }

    @Test
    public void uploadedImageIsAddedToTheAlbum() {
        login("alex.morgan@company.example", "Harbor#2024", 1);
        Album album = album(4);
        assertEquals(2, album.imageAssets.size());

        Answer<Album> added = uploadAndAdd(album);

        assertNull(added.error);
        assertEquals(3, album.imageAssets.size());
        int imageId = album.imageAssets.get(2).id;
        JsonArray stored = server.album(4).getAsJsonArray("ImageIds");
        assertEquals(imageId, stored.get(2).getAsInt());
        assertNotNull(server.blob(server.image(imageId).get("Blob").getAsString()));
    }

    /** A 403 is the request's own error: no token refresh, and the album is left as it was. */
    @Test
    public void memberWhoMayNotUploadGetsForbiddenAndTheAlbumStaysUnchanged() {
        login("jamie.lee@company.example", "Lee-Secret9", 0);
        Album album = album(4);

        Answer<Album> added = uploadAndAdd(album);

        assertEquals(403, added.error.responseCode);
        assertEquals(2, album.imageAssets.size());
        assertEquals(2, server.album(4).getAsJsonArray("ImageIds").size());
        assertEquals(1, Collections.frequency(server.requestLog(), "POST /api/token"));
    }
}
