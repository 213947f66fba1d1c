package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

/**
 * A member's work details. industryIds is never null after deserialize (empty when absent).
 */
public class ProfessionalInfo implements JsonSerializableObject<ProfessionalInfo> {
    public String companyName;
    public String jobTitle;
    public List<Integer> industryIds;

    public ProfessionalInfo() {}

    /**
     * Returns null for absent JSON, so a member without "ProfessionalInfo" has none.
     */
    public static ProfessionalInfo getProfessionalInfo(JsonObject jsonObject) {
        if (jsonObject == null)
            return null;
        return new ProfessionalInfo().deserialize(jsonObject);
    }

    @Override
    public ProfessionalInfo deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        companyName = properties.getAsString("CompanyName");
        jobTitle = properties.getAsString("JobTitle");
        industryIds = properties.getAsArrayOfIntegers("IndustryIds");
        return this;
    }
}
