package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

/**
 * The server's verdict on the running app version. Both flags false means the version is fine;
 * message is the text to show when either is set.
 */
public class CheckVersionModel implements JsonSerializableObject<CheckVersionModel> {
    public boolean isUpdateRequired;
    public boolean isUpdateRecommended;
    public String message;

    public CheckVersionModel() {}

    @Override
    public CheckVersionModel deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        isUpdateRequired = properties.getAsBoolean("IsUpdateRequired");
        isUpdateRecommended = properties.getAsBoolean("IsUpdateRecommended");
        message = properties.getAsString("Message");
        return this;
    }
}
