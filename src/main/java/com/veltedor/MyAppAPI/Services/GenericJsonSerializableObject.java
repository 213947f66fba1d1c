package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;

/**
 * A response read as plain JSON, for requests whose answer has no model of its own.
 */
public class GenericJsonSerializableObject implements JsonSerializableObject<GenericJsonSerializableObject> {
    public JsonObject jsonObject;

    public GenericJsonSerializableObject() {}

    @Override
    public GenericJsonSerializableObject deserialize(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }
}
