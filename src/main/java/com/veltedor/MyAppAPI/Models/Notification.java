package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Date;
import java.util.List;

/**
 * A push notification the organization sent. date is never null after deserialize: a missing
 * or unreadable "DateUTC" gives the epoch, so such a notification counts as already seen.
 */
public class Notification implements JsonSerializableObject<Notification>, JsonSerializableCollection<Notification> {
    public int id;
    public String message;
    public Date date;

    public Notification() {}

    @Override
    public Notification deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        message = properties.getAsString("Message");
        date = properties.getAsDateUtc("DateUTC");
        if (date == null)
            date = new Date(0);
        return this;
    }

    @Override
    public List<Notification> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, Notification.class);
    }
}
