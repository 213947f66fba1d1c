/*
 * Holds one organization site, read from JSON along with its list of opening-hours entries, and
 * formats its postal address as one string. getOrganizationLocation and the collection parser are
 * the two ways in from JSON; isMainLocation is the flag that Organization.getMainLocation tests.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.List;

public class OrganizationLocation implements JsonSerializableObject<OrganizationLocation>, JsonSerializableCollection<OrganizationLocation> {
    public int id;
    public String name;
    public String addressLine1;
    public String city;
    public String state;
    public String country;
    public String zipCode;
    public double latitude;
    public double longitude;
    public String locationText;
    public String phoneNumber;
    public List<OrganizationLocationHours> hours;
    public boolean isMainLocation = false;

    public OrganizationLocation() {
    }

    private OrganizationLocation(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    /**
     * Returns null for a null object instead of an empty location, which leaves
     * NewsEvent.orgLocation null when an event has no Location.
     */
    public static OrganizationLocation getOrganizationLocation(JsonObject jsonObject) {
        if (jsonObject == null)
            return null;
        return new OrganizationLocation(jsonObject);
    }

    @Override
    public OrganizationLocation deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        name = properties.getAsString("Name");
        addressLine1 = properties.getAsString("StreetAddress");
        city = properties.getAsString("City");
        state = properties.getAsString("State");
        country = properties.getAsString("Country");
        zipCode = properties.getAsString("ZipCode");
        latitude = properties.getAsDouble("Latitude");
        longitude = properties.getAsDouble("Longitude");
        locationText = properties.getAsString("LocationText");
        phoneNumber = properties.getAsString("PhoneNumber");
        isMainLocation = properties.getAsBoolean("IsMainLocation");
        hours = new OrganizationLocationHours().deserializeCollection(properties.getAsArray("LocationHours"));
        return this;
    }

    @Override
    public List<OrganizationLocation> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, OrganizationLocation.class);
    }

    /**
     * Joins street, city, state and zip in that order and skips null parts; a city counts only
     * when it is non-empty. With all four set, comma mode gives "1 Main St, Springfield IL 62701",
     * and newline mode puts a line break where that first comma was. Without a city, the state
     * follows a comma, as in "1 Main St, IL 62701". When every part is null the result is empty.
     */
    public String getFullAddressString(boolean useNewLineInsteadOfComma) {
        String s = "";
        if (this.addressLine1 != null) {
            s += this.addressLine1;
            if (useNewLineInsteadOfComma)
                s += "\n";
        }
        // Becomes true once the city is written, so the state then follows after a single space
        // instead of a comma.
        boolean addedAddressLine2Comma = false;
        if (this.city != null && this.city.length() > 0) {
            s += (s.length() > 0 && !useNewLineInsteadOfComma) ? ", " : "";
            s += this.city;
            addedAddressLine2Comma = true;
        }
        if (this.state != null) {
            s += (s.length() > 0) ? ((addedAddressLine2Comma) ? " " : ", ") : "";
            s+= this.state;
        }
        if (this.zipCode != null) {
            s += (s.length() > 0) ? " " : "";
            s+= this.zipCode;
        }
        return s;
    }
}
