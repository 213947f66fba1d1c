/*
 * Builds the event requests: the current organization's feed for a date range, and adding or
 * removing one event on the member's own list. Both feed bounds pass through utc before they enter
 * the query string, and every request passes true as its flag.
 */
package com.veltedor.MyAppAPI.Services;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The current organization's events and the current member's own events.
 */
public class EventsService {

    /**
     * Events overlapping [startDate, endDate]; recurring ones carry their occurrences in range.
     */
    public static void getEventsFeed(Date startDate, Date endDate, ApiServiceCollectionCallback<Event> callback) {
        // Both bounds go through utc, so the server sees the same instants whatever the device's
        // zone: local midnight in UTC+2 goes out as 22:00 of the previous day.
        String url = ApiConstants.Services.organizationUrl() + "/events?startDate=" + utc(startDate) + "&endDate=" + utc(endDate);
        ApiService.apiCollectionRequest(url, HttpRequestType.GET, true, callback);
    }

    public static void addToUserEvents(int eventId, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        // Adding and removing share one URL, and only the HTTP verb (POST here, DELETE below)
        // tells them apart; the answer is read as plain JSON.
        ApiService.apiRequest(ApiConstants.Services.memberUrl() + "/events/" + eventId, HttpRequestType.POST, true, callback);
    }

    public static void removeFromUserEvents(int eventId, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        ApiService.apiRequest(ApiConstants.Services.memberUrl() + "/events/" + eventId, HttpRequestType.DELETE, true, callback);
    }

    /**
     * A date as UTC wire text, URL-encoded.
     */
    private static String utc(Date date) {
        // A new formatter on each call, as SimpleDateFormat keeps mutable state; Locale.US keeps
        // the digits and names fixed whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat(ApiConstants.DATE_AND_TIME_STRING, Locale.US);
        // Without this the device's own zone would be used, and the sent text would shift with it.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Encoded because the formatted date goes straight into a query string.
        return ApiConstants.Services.encode(format.format(date));
    }
}
