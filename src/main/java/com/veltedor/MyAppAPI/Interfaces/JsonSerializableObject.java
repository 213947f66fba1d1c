package com.veltedor.MyAppAPI.Interfaces;

import com.google.gson.JsonObject;

/**
 * A model filled from a JSON object. Implementations need a public no-argument constructor,
 * because ApiService creates them by reflection.
 */
public interface JsonSerializableObject<T> {
    T deserialize(JsonObject jsonObject);
}
