/*
 * Reads one stored copy of an image, its width, height and URL, from JSON, or an array of them
 * into a list.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * One stored size of an ImageAsset: its pixel size and the URL of that copy.
 */
public class ImageAssetItem implements JsonSerializableObject<ImageAssetItem>, JsonSerializableCollection<ImageAssetItem> {
    /**
     * Width and height stay 0 when the object is null or the keys are absent.
     */
    public int width;
    public int height;
    public String url;

    public ImageAssetItem() {}

    @Override
    public ImageAssetItem deserialize(JsonObject jsonObject) {
        // A null object returns this unchanged rather than null.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        width = properties.getAsInt("Width");
        height = properties.getAsInt("Height");
        url = properties.getAsString("Url");
        return this;
    }

    @Override
    public List<ImageAssetItem> deserializeCollection(JsonArray array) {
        // Delegates element creation to JsonParseHelper with this class as the element type.
        return JsonParseHelper.deserializeArray(array, ImageAssetItem.class);
    }
}
