/*
 * Models an industry with an id and a name, and turns lists of industries into comma-separated
 * text; getStringFromList resolves ids through IndustriesManager before joining.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Managers.IndustriesManager;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

public class Industry implements JsonSerializableObject<Industry>, JsonSerializableCollection<Industry> {
    /**
     * Defaults keep id 0 and name empty until deserialize or a copy assigns them.
     */
    public int id = 0;
    public String name = "";

    public Industry() {}

	public Industry(JsonObject jsonObj) {
		deserialize(jsonObj);
	}

    public Industry(Industry industry) {
        this.id = industry.id;
        this.name = industry.name;
    }

    /**
     * Null or empty ids return an empty string without consulting IndustriesManager.
     */
    public static String getStringFromList(List<Integer> industryIds) {
        if (industryIds == null || industryIds.size() == 0) return "";
        return getStringFromIndustryList(IndustriesManager.getIndustriesForIds(industryIds));
    }

    /**
     * Appends each name followed by ", " and then trims the final separator, so two industries
     * give "A, B"; an empty list skips the trim and returns an empty string.
     */
    public static String getStringFromIndustryList(List<Industry> industries) {
        String industriesText = "";
        for(Industry industry : industries) {
            industriesText += industry.name + ", ";
        }
        if (industriesText.length() >= 2) industriesText = industriesText.substring(0, industriesText.length() - 2);
        return industriesText;
    }

    public Industry deserialize(JsonObject jsonObj) {
		if(jsonObj == null) return this;
		JsonParseHelper jph = new JsonParseHelper(jsonObj);

        this.id =               jph.getAsInt("Id");
        this.name =             jph.getAsString("Name");

		return this;
    }

	public List<Industry> deserializeCollection(JsonArray jsonArray) {
		return JsonParseHelper.deserializeArray(jsonArray, Industry.class);
	}
}
