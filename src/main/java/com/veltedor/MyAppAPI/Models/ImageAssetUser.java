/*
 * Holds an uploader's first and last name. getImageAssetUser turns absent JSON into null, while
 * deserialize fills an existing instance in place.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

/**
 * The member who uploaded an ImageAsset.
 */
public class ImageAssetUser implements JsonSerializableObject<ImageAssetUser> {
    public String firstName;
    public String lastName;

    public ImageAssetUser() {}

    /**
     * Returns null for absent JSON, so an asset without "User" has no uploader.
     */
    public static ImageAssetUser getImageAssetUser(JsonObject jsonObject) {
        // This null check is what lets callers tell "no uploader" apart from an uploader with
        // empty names.
        if (jsonObject == null)
            return null;
        return new ImageAssetUser().deserialize(jsonObject);
    }

    @Override
    public ImageAssetUser deserialize(JsonObject jsonObject) {
        // Unlike the factory, a null object here returns this unchanged, so a directly built
        // instance keeps null names.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        firstName = properties.getAsString("FirstName");
        lastName = properties.getAsString("LastName");
        return this;
    }
}
