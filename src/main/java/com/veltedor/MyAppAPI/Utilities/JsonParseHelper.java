package com.veltedor.MyAppAPI.Utilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads typed values out of one JSON object. An absent or JSON-null key gives "" for strings, 0
 * or false for numbers and booleans, an empty list for integer arrays, and null for dates,
 * objects and arrays. Nothing here throws.
 */
public class JsonParseHelper {
    private final JsonObject jsonObject;

    public JsonParseHelper(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    private JsonElement get(String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
            return null;
        }
        return jsonObject.get(key);
    }

    public String getAsString(String key) {
        JsonElement element = get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return "";
        }
        return element.getAsString();
    }

    public int getAsInt(String key) {
        try {
            JsonElement element = get(key);
            return element == null ? 0 : element.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public double getAsDouble(String key) {
        try {
            JsonElement element = get(key);
            return element == null ? 0 : element.getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public boolean getAsBoolean(String key) {
        try {
            JsonElement element = get(key);
            return element != null && element.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A date in the device's time zone, as ApiConstants.DATE_AND_TIME_STRING; null when absent or
     * unreadable.
     */
    public Date getAsDate(String key) {
        return parseDate(getAsString(key), TimeZone.getDefault());
    }

    /**
     * A date written in UTC, as ApiConstants.DATE_AND_TIME_STRING with an optional fraction of a
     * second and "Z"; null when absent or unreadable.
     */
    public Date getAsDateUtc(String key) {
        return parseDate(getAsString(key), TimeZone.getTimeZone("UTC"));
    }

    private static Date parseDate(String value, TimeZone timeZone) {
        if (value.isEmpty()) {
            return null;
        }
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
        }
        int fraction = value.indexOf('.');
        if (fraction >= 0) {
            value = value.substring(0, fraction);
        }
        SimpleDateFormat format = new SimpleDateFormat(ApiConstants.DATE_AND_TIME_STRING, Locale.US);
        format.setTimeZone(timeZone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public JsonObject getAsJsonObject(String key) {
        JsonElement element = get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public JsonArray getAsArray(String key) {
        JsonElement element = get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public List<Integer> getAsArrayOfIntegers(String key) {
        List<Integer> list = new ArrayList<>();
        JsonArray array = getAsArray(key);
        if (array != null) {
            for (JsonElement element : array) {
                try {
                    list.add(element.getAsInt());
                } catch (RuntimeException e) {
                    // not a number: left out
                }
            }
        }
        return list;
    }

    /**
     * Builds one T per object in the array with its no-argument constructor and deserialize.
     * A null array gives an empty list; elements that are not objects are left out.
     */
    public static <T> List<T> deserializeArray(JsonArray jsonArray, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (JsonElement element : jsonArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            try {
                T item = type.newInstance();
                ((JsonSerializableObject) item).deserialize(element.getAsJsonObject());
                list.add(item);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException(type.getName() + " needs a public no-argument constructor", e);
            }
        }
        return list;
    }
}
