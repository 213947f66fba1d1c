/*
 * Builds an organization's profile from a JSON object. It reads plain text fields, three optional
 * images, and lists of locations, departments, event categories and sponsor categories, each
 * parsed by its own class's collection parser. The theme is always constructed. A FeatureJson
 * string is parsed a second time as JSON into a private key-to-string map that getFeatureValue
 * reads. getMainLocation picks the location flagged as main out of the parsed list.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Organization implements JsonSerializableObject<Organization>, JsonSerializableCollection<Organization> {
    public int id;
    public String name;
    public OrganizationTheme theme;
    public String webSiteUrl;
    public String tagLine;
    public String shortDescription;
    public String longDescription;
    public ImageAsset logo;
    public ImageAsset photo;
    public ImageAsset welcomeImage;
    public List<OrganizationLocation> locations;
    public List<Department> departments;
    public List<EventCategory> categories;
    public List<SponsorCategory> sponsorCategories;
    private Map<String,String> featureStrings;

    public Organization(){}

    public Organization(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    /**
     * Delegates to CollectionUtilities.first with a predicate on isMainLocation, so the result is
     * whatever that helper yields for the first flagged location in list order.
     */
    public OrganizationLocation getMainLocation() {
        return CollectionUtilities.first(this.locations, new CollectionUtilities.Predicate<OrganizationLocation>() {
            @Override
            public boolean evaluate(OrganizationLocation item) {
                return item.isMainLocation;
            }
        });
    }

    /**
     * The map is created only in deserialize, so this needs an earlier deserialize call with a
     * non-null object; a key that is not in the map gives null.
     */
    public String getFeatureValue(String key) {
        return featureStrings.get(key);
    }

    @Override
    public Organization deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        name = properties.getAsString("Name");
        webSiteUrl = properties.getAsString("WebSiteUrl");
        shortDescription = properties.getAsString("ShortDescription");
        longDescription = properties.getAsString("LongDescription");
        tagLine = properties.getAsString("TagLine");
        logo = ImageAsset.getImageAsset(properties.getAsJsonObject("Logo"));
        photo = ImageAsset.getImageAsset(properties.getAsJsonObject("Photo"));
        welcomeImage = ImageAsset.getImageAsset(properties.getAsJsonObject("WelcomeImage"));
        locations = new OrganizationLocation().deserializeCollection (properties.getAsArray("Locations"));
        departments = new Department().deserializeCollection (properties.getAsArray("Departments"));
        categories = new EventCategory().deserializeCollection (properties.getAsArray("CategoryItems"));
        sponsorCategories = new SponsorCategory().deserializeCollection (properties.getAsArray("SponsorCategories"));
        // Called even when Theme is missing, since this constructor accepts null and then leaves a
        // theme with id 0.
        theme = new OrganizationTheme(properties.getAsJsonObject("Theme"));
        // Replaced on every deserialize, so feature values from an earlier call never linger.
        featureStrings = new HashMap<>();
        // Any failure here, such as text that does not parse as a JSON object or a value that is
        // an object or array, is swallowed; entries read before the failure stay in the map, so
        // {"a":"x","b":{}} keeps only a.
        try {
	        String featureJson = properties.getAsString("FeatureJson");
	        JsonObject jObj = new JsonParser().parse(featureJson).getAsJsonObject();
	        for (Map.Entry<String, JsonElement> entry : jObj.entrySet()) {
		        featureStrings.put(entry.getKey(), entry.getValue().getAsString());
	        }
        } catch (Exception e) {}
        return this;
    }

    @Override
    public List<Organization> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, Organization.class);
    }
}
