/*
 * Reads one associated member's id and names from a JSON object, or a whole JSON array of them
 * into a list through JsonParseHelper.deserializeArray. deserialize fills this instance in place
 * and returns it.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * Another member tied to the same membership (for example a family member), read from
 * MemberInfo's "AssociatedMembers".
 */
public class AssociatedMember implements JsonSerializableObject<AssociatedMember>, JsonSerializableCollection<AssociatedMember> {
    public int id;
    public String firstName;
    public String lastName;

    public AssociatedMember() {}

    @Override
    public AssociatedMember deserialize(JsonObject jsonObject) {
        // A null object leaves id at 0 and the names null, and still returns this, so the caller
        // gets an instance rather than null.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        firstName = properties.getAsString("FirstName");
        lastName = properties.getAsString("LastName");
        return this;
    }

    @Override
    public List<AssociatedMember> deserializeCollection(JsonArray array) {
        // The class object, not an instance, is passed, so the helper creates each element itself.
        return JsonParseHelper.deserializeArray(array, AssociatedMember.class);
    }
}
