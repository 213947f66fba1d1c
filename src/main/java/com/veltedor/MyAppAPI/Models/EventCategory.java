/*
 * Describes a category, parsed from JSON or built directly, that can carry a member-selection flag
 * and a filter flag; equality and hashing use id together with name.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

public class EventCategory implements JsonSerializableObject<EventCategory>, JsonSerializableCollection<EventCategory> {
    public int id;
    public String name;
    public String description;
    /**
     * deserialize does not set isFilteredCategory or isMemberCategory, so they keep whatever a
     * constructor or caller gave them.
     */
    public boolean isFilteredCategory;
    public boolean isMemberCategory;

    public EventCategory() {}

    /**
     * Leaves isFilteredCategory false; Member builds its settings rows with this, using id 0 and
     * isMemberCategory as the on or off state.
     */
    public EventCategory(int id, String name, String description, boolean isMemberCategory) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isMemberCategory = isMemberCategory;
    }

    /**
     * Copies every field, including both flags.
     */
    public EventCategory(EventCategory category) {
        this.id = category.id;
        this.name = category.name;
        this.description = category.description;
        this.isMemberCategory = category.isMemberCategory;
        this.isFilteredCategory = category.isFilteredCategory;
    }

	public EventCategory(JsonObject jsonObj) {
		deserialize(jsonObj);
	}

    public EventCategory deserialize(JsonObject jsonObj) {
		if(jsonObj == null) return this;
        JsonParseHelper jph = new JsonParseHelper(jsonObj);

        this.id = jph.getAsInt("Id");
        this.name = jph.getAsString("Name");
        this.description = jph.getAsString("Description");
		return this;
    }

	public List<EventCategory> deserializeCollection(JsonArray jsonArray) {
		return JsonParseHelper.deserializeArray(jsonArray, EventCategory.class);
	}

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventCategory)) return false;
        EventCategory eventCategory = (EventCategory) o;
        // name must be non-null on this object, since both equals and hashCode call methods on it.
        return this.id == eventCategory.id && this.name.equals(eventCategory.name);
    }

    @Override
    public int hashCode() {
        int prime = 37;
        int result = 1;
        result = prime * result + this.id;
        result = prime * result + this.name.hashCode();
        return result;
    }
}
