/*
 * Maps a department's JSON object onto its id, name and contact fields, and an array of such
 * objects onto a list. Every field is read through JsonParseHelper by its exact capitalised JSON
 * key.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * A department of the organization with its contact details. Absent details are "".
 */
public class Department implements JsonSerializableObject<Department>, JsonSerializableCollection<Department> {
    public int id;
    public String name;
    public String phoneNumber;
    public String email;
    public String webSiteUrl;

    public Department() {}

    @Override
    public Department deserialize(JsonObject jsonObject) {
        // Null input returns this unchanged, with id 0 and every string field null.
        if (jsonObject == null)
            return this;
        // The keys are matched exactly, so a key spelled differently by the server leaves its
        // field at whatever the helper gives for an absent key.
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        name = properties.getAsString("Name");
        phoneNumber = properties.getAsString("PhoneNumber");
        email = properties.getAsString("Email");
        webSiteUrl = properties.getAsString("WebSiteUrl");
        return this;
    }

    @Override
    public List<Department> deserializeCollection(JsonArray array) {
        // Each element is built through this class object, one Department per JSON object.
        return JsonParseHelper.deserializeArray(array, Department.class);
    }
}
