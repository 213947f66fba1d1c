/*
 * Reads an external link's id, name, URL and category ids from a JSON object, or an array of them
 * into a list. The category ids decide who sees the link.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * An external web link of the organization. An empty categoryIds means everyone sees it;
 * otherwise only members of one of those categories.
 */
public class Link implements JsonSerializableObject<Link>, JsonSerializableCollection<Link> {
    public int id;
    public String name;
    public String url;
    /**
     * Filled from "CategoryIds" as a list of integers; visibility checks compare a member's
     * categories against it.
     */
    public List<Integer> categoryIds;

    public Link() {}

    @Override
    public Link deserialize(JsonObject jsonObject) {
        // Null input returns this with every field at its default, including a null categoryIds.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        name = properties.getAsString("Name");
        url = properties.getAsString("Url");
        // Unlike the scalar fields, this is a whole list built by the helper from the JSON integer
        // array.
        categoryIds = properties.getAsArrayOfIntegers("CategoryIds");
        return this;
    }

    @Override
    public List<Link> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, Link.class);
    }
}
