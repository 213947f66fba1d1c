/*
 * Reads a sponsor category and the sponsors nested in it. deserialize reads the category's id and
 * name, then hands the "Sponsors" array to the nested Sponsor type, whose deserializeCollection
 * builds the list. Each Sponsor reads its own fields and reads its logo through ImageAsset's
 * static factory. A category list is built the same way, through JsonParseHelper.deserializeArray
 * with this class.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * A named group of the organization's sponsors. sponsors is never null after deserialize.
 */
public class SponsorCategory implements JsonSerializableObject<SponsorCategory>, JsonSerializableCollection<SponsorCategory> {
    public int id;
    public String name;
    public List<Sponsor> sponsors;

    public SponsorCategory() {}

    @Override
    public SponsorCategory deserialize(JsonObject jsonObject) {
        // Null input returns this with sponsors still null; the non-null guarantee holds only
        // after a real object is read.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        name = properties.getAsString("Name");
        // A new Sponsor is created only to reach deserializeCollection, which reads none of that
        // instance's fields; the list it returns replaces any earlier one.
        sponsors = new Sponsor().deserializeCollection(properties.getAsArray("Sponsors"));
        return this;
    }

    @Override
    public List<SponsorCategory> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, SponsorCategory.class);
    }

    /**
     * One sponsor; logo is null when the sponsor has none.
     */
    public static class Sponsor implements JsonSerializableObject<Sponsor>, JsonSerializableCollection<Sponsor> {
        /**
         * Filled from the nested sponsor object; id stays 0 and the strings null when that object
         * is null.
         */
        public int id;
        public String name;
        public String description;
        public String webSiteUrl;
        public ImageAsset logo;

        public Sponsor() {}

        @Override
        public Sponsor deserialize(JsonObject jsonObject) {
            if (jsonObject == null)
                return this;
            JsonParseHelper properties = new JsonParseHelper(jsonObject);
            id = properties.getAsInt("Id");
            name = properties.getAsString("Name");
            description = properties.getAsString("Description");
            webSiteUrl = properties.getAsString("WebSiteUrl");
            // The logo is read by handing the nested "Logo" object to ImageAsset's static factory,
            // the same pattern as ImageAssetUser.getImageAssetUser.
            logo = ImageAsset.getImageAsset(properties.getAsJsonObject("Logo"));
            return this;
        }

        @Override
        public List<Sponsor> deserializeCollection(JsonArray array) {
            // Used by the category's deserialize to turn its "Sponsors" array into the sponsors
            // list.
            return JsonParseHelper.deserializeArray(array, Sponsor.class);
        }
    }
}
