/*
 * Reads one display line of opening hours, the day text and time text, from JSON, or an array of
 * such lines into a list. Both values are kept as ready-made strings and are not parsed into days
 * or times.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * One line of a location's opening hours, as display text: the day(s), e.g. "Mon - Fri", and the
 * times, e.g. "9:00 AM - 5:00 PM".
 */
public class OrganizationLocationHours implements JsonSerializableObject<OrganizationLocationHours>, JsonSerializableCollection<OrganizationLocationHours> {
    public String dayText;
    public String timeText;

    public OrganizationLocationHours() {}

    @Override
    public OrganizationLocationHours deserialize(JsonObject jsonObject) {
        // A null object leaves both texts null and returns this.
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        // Stored as given, so "Mon - Fri" and "9:00 AM - 5:00 PM" reach the screen unchanged.
        dayText = properties.getAsString("DayText");
        timeText = properties.getAsString("TimeText");
        return this;
    }

    @Override
    public List<OrganizationLocationHours> deserializeCollection(JsonArray array) {
        // Each array element becomes one line, kept in array order.
        return JsonParseHelper.deserializeArray(array, OrganizationLocationHours.class);
    }
}
