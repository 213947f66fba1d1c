/*
 * Holds a media asset parsed from JSON, with its list of image items and the user attached to it.
 * The JSON constructor is private, so instances come from getImageAsset, which returns null for a
 * null object. The numeric asset type is mapped to MediaAssetType, and building a URL at a given
 * size is handed to ImageAssetService.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Services.ImageAssetService;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Date;
import java.util.List;

public class ImageAsset implements JsonSerializableObject<ImageAsset>, JsonSerializableCollection<ImageAsset> {

    public enum MediaAssetType {
        Unknown(0),
        Image(1),
        YoutubeVideo(2),
        Video(3);

        private int _value;

        MediaAssetType(int value) {
            this._value = value;
        }

        public int getValue() {
            return this._value;
        }

        /**
         * Scans the constants for a matching value; an unlisted number such as 7 becomes Unknown
         * rather than failing.
         */
        public static MediaAssetType fromInt(int value) {

            for ( MediaAssetType entry : MediaAssetType.values() ) {
                if ( entry.getValue () == value )
                    return entry;
            }

            return Unknown;
        }
    }

    public int id;
    public MediaAssetType assetType ;
    public String thumbnailUrl;
    public String mediaUrl;
    public List<ImageAssetItem> images;
    public int organizationId;
    public ImageAssetUser user;
    public Date createdOn;
    public String caption;

    public ImageAsset() {}

    public static ImageAsset getImageAsset(JsonObject jsonObject) {
        if(jsonObject == null) return null;
        return new ImageAsset(jsonObject);
    }

    private ImageAsset(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    public String getSourceUrlString() {
        // Prefers the url of the first image item and falls back to thumbnailUrl when the list is
        // empty; images must be non-null here.
        if (this.images.size() > 0) return images.get(0).url;
        return this.thumbnailUrl;
    }

    /**
     * Joins first and last name with one space only when both are present. A missing part is
     * skipped, so a last name alone comes back on its own, and no user gives an empty string.
     */
    public String getUserName() {
        if (this.user == null) return "";

        String userName = "";
        if (this.user.firstName != null) userName += this.user.firstName;
        if (this.user.lastName != null) userName += ((this.user.firstName == null) ? "" : " ") + this.user.lastName;
        return userName;
    }

    public String getAbsoluteUrlString(int width, int height) {
        return ImageAssetService.getUrlForAsset(this, width, height);
    }

    @Override
    public ImageAsset deserialize(JsonObject jsonObj) {
        if(jsonObj == null) return this;
        JsonParseHelper jph = new JsonParseHelper(jsonObj);

        this.id =               jph.getAsInt("Id");
        this.assetType =        MediaAssetType.fromInt(jph.getAsInt("AssetType"));
        this.thumbnailUrl =     jph.getAsString("ThumbnailURL");
        this.mediaUrl =         jph.getAsString("MediaURL");
        // Parses the Images array through ImageAssetItem's collection deserializer, using a
        // throwaway instance to reach it.
        this.images =           new ImageAssetItem().deserializeCollection(jph.getAsArray("Images"));
        this.organizationId =   jph.getAsInt("OrganizationId");
        this.user =             ImageAssetUser.getImageAssetUser(jph.getAsJsonObject("User"));
        this.createdOn =        jph.getAsDateUtc("CreatedOn");
        this.caption =          jph.getAsString("Caption");

        return this;
    }

    @Override
    public List<ImageAsset> deserializeCollection(JsonArray jsonArray) {
        return JsonParseHelper.deserializeArray(jsonArray, ImageAsset.class);
    }
}
