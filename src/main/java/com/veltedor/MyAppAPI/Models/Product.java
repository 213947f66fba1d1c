package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

/**
 * The features the organization's product includes, as bits of featureFlags; test one with
 * {@code (featureFlags & Product.Sponsor) != 0}.
 */
public class Product implements JsonSerializableObject<Product> {
    public static final int DisplayMemberList = 1;
    public static final int Sponsor = 2;
    public static final int ProfessionalInfo = 4;

    public int featureFlags;

    public Product() {}

    @Override
    public Product deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        featureFlags = new JsonParseHelper(jsonObject).getAsInt("FeatureFlags");
        return this;
    }
}
