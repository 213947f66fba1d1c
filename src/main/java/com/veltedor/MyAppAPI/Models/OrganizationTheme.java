/*
 * Holds a theme's id, name and description, plus a color map read from the JSON path
 * Values.Colors, with each color value kept as a string.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.HashMap;
import java.util.Map;

public class OrganizationTheme implements JsonSerializableObject<OrganizationTheme> {
	public int id = 0;
	public String name;
	public String description;
	public Map<String, String> colors;
	public Map<String, String> fonts;

	OrganizationTheme(){}
	/**
	 * Sets only the id, leaving the name, the description and both maps null.
	 */
	OrganizationTheme(int themeId){
		id = themeId;
	}

	public OrganizationTheme(JsonObject jsonObject) {
		deserialize(jsonObject);
	}

	@Override
    public OrganizationTheme deserialize(JsonObject jsonObject) {
		if (jsonObject == null)
			return this;
		JsonParseHelper properties = new JsonParseHelper(jsonObject);
		id = properties.getAsInt("Id");
		name = properties.getAsString("Name");
		description = properties.getAsString("Description");
		colors = new HashMap<>();
		fonts = new HashMap<>();
		try {
			// Throws if Values or Colors is missing or is not an object, and the catch then leaves
			// colors empty or only partly filled.
			JsonObject json = jsonObject.get("Values").getAsJsonObject().get("Colors").getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
				colors.put(entry.getKey(), entry.getValue().getAsString());
			}
		} catch (Exception e) { }
		return this;
	}
}
