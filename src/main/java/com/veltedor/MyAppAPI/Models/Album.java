package com.veltedor.MyAppAPI.Models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * An album or folder of photos that can nest child albums. Equality and hashing use the id alone.
 */
public class Album implements JsonSerializableObject<Album>, JsonSerializableCollection<Album> {
    public int id; //Unique identifier
    public String name; //Album name/title
    public String description; //Description of the album
    public int order; //Order (position) of the album
    public List<Integer> categoryIds; //IDs of categories applicable to this content, if any
    public ImageAsset photo; //Photo representing the album
    public boolean isFolder; //Whether the album is a folder
    public List<ImageAsset> imageAssets; //The list of photos on the album
    public List<Album> childAlbums; //List of child albums
    public Album parentAlbum; //Parent album
    public int parentId; //ID of the parent album
    public int childAlbumCount; //The number of child albums
    public int photoCount; //The number of photos on the album
    public int videoCount; //The number of videos on the album

    /**
     * Albums not read from JSON have id 0, so all of them compare equal to each other.
     */
    public Album() {
        this.id = 0;
    }

    public Album(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    /**
     * Gson fills the public fields by their Java names, not the "Id"/"Name" keys read by
     * deserialize. serializeNulls affects only writing, not this read.
     */
    public static Album albumFromSerializedString(String albumJson) {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        Gson gson = builder.create();
        return gson.fromJson(albumJson, Album.class);
    }

    @Override
    public Album deserialize(JsonObject jsonObject) {
        // Null input leaves every field unchanged and returns this same instance.
        if (jsonObject == null) return this;

        JsonParseHelper ph = new JsonParseHelper(jsonObject);
        id = ph.getAsInt("Id");
        name = ph.getAsString("Name");
        description = ph.getAsString("Description");
        order = ph.getAsInt("Order");
        parentId = ph.getAsInt("ParentId");
        photo = ImageAsset.getImageAsset(ph.getAsJsonObject("Thumbnail"));
        imageAssets = new ImageAsset().deserializeCollection(ph.getAsArray("ImageAssets"));
        // Child albums are parsed recursively. Only parentId is read here; parentAlbum is never
        // set by this method.
        childAlbums = new Album().deserializeCollection(ph.getAsArray("ChildAlbums"));
        photoCount = ph.getAsInt("PhotosCount");
        videoCount = ph.getAsInt("VideosCount");
        isFolder = ph.getAsBoolean("IsFolder");
        childAlbumCount = ph.getAsInt("ChildAlbumCount");
        categoryIds = ph.getAsArrayOfIntegers("CategoryIds");

        return this;
    }

    @Override
    public List<Album> deserializeCollection(JsonArray jsonArray) {
        return JsonParseHelper.deserializeArray(jsonArray, Album.class);
    }

    public ImageAsset getAlbumImage() {
        if (this.photo != null) { return this.photo; }
        // Without a thumbnail, falls back to a depth-first search for the first image asset.
        return getFirstAlbumImageFromChildren(this);
    }

    private ImageAsset getFirstAlbumImageFromChildren(Album parentAlbum) {

        //Check ImageAssets
        if (parentAlbum.imageAssets != null && parentAlbum.imageAssets.size() > 0) {
            // The album's own assets win over any image found in a child album.
            return parentAlbum.imageAssets.get(0);
        }

        //Check ChildAlbums
        if (ApiUtilities.isCollectionNullOrEmpty(parentAlbum.childAlbums)) { return null; }

        // Children are searched in list order, so an image anywhere under an earlier child wins
        // over later siblings. Recursion goes as deep as the nesting.
        for (Album album : parentAlbum.childAlbums) {
            ImageAsset potential = getFirstAlbumImageFromChildren(album);
            if (potential != null) {
                return potential;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Album)) return false;
        Album otherAlbum = (Album)object;
        return (this.id == otherAlbum.id);
    }

    /**
     * Kept consistent with equals by hashing only the id, e.g. id 5 gives 42.
     */
    @Override
    public int hashCode() {
        //Only the id is used to assess uniqueness
        return 37 +
                this.id;
    }
}
