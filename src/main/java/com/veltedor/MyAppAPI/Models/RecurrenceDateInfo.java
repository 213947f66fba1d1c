package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Date;
import java.util.List;

/**
 * One occurrence of a recurring event. endDate is replaced by RecurrenceInfo.updateRecurrenceInfo
 * with start plus the event's duration; rsvpLink is "" when the occurrence has none of its own.
 */
public class RecurrenceDateInfo implements JsonSerializableObject<RecurrenceDateInfo>, JsonSerializableCollection<RecurrenceDateInfo> {
    public Date startDate;
    public Date endDate;
    public String rsvpLink;

    public RecurrenceDateInfo() {}

    @Override
    public RecurrenceDateInfo deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        startDate = properties.getAsDateUtc("StartDateUTC");
        endDate = properties.getAsDateUtc("EndDateUTC");
        rsvpLink = properties.getAsString("RSVPLink");
        return this;
    }

    @Override
    public List<RecurrenceDateInfo> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, RecurrenceDateInfo.class);
    }
}
