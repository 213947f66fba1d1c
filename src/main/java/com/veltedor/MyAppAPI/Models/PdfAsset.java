package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

/**
 * A PDF document attached to a news item or event.
 */
public class PdfAsset implements JsonSerializableObject<PdfAsset> {
    public String url;

    public PdfAsset() {}

    /**
     * Returns null for absent JSON, so an item without "Pdf" shows no PDF button.
     */
    public static PdfAsset getPdfAsset(JsonObject jsonObject) {
        if (jsonObject == null)
            return null;
        return new PdfAsset().deserialize(jsonObject);
    }

    @Override
    public PdfAsset deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        url = new JsonParseHelper(jsonObject).getAsString("Url");
        return this;
    }
}
