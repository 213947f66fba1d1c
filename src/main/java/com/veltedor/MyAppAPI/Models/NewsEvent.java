/*
 * Builds a news-feed entry from a JSON object, where the fields common to every entry sit at the
 * top level and the event-only fields sit in a nested EventData object. When EventData carries a
 * Recurrence block, deserialize parses it and then calls updateRecurrenceInfo with the event's
 * duration, so each listed occurrence gets an end date. Two entries are equal when their ids
 * match, and the id doubles as the hash, so sets and maps treat entries with the same id as one.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Date;
import java.util.List;

public class NewsEvent implements JsonSerializableObject<NewsEvent>, JsonSerializableCollection<NewsEvent> {
    public int id;
    public boolean isPublished;
    public boolean isUserEvent;
    public NewsEventType newsFeedType;
    public Date postedDate;
    public String title;
    public String description;
    public String longDescription;
    public String photoURI;
    public PdfAsset pdf;
    public ImageAsset photo;
    public String sourceURI;
    public String socialMediaId;
    public int albumId;
    public Date startDate;
    public Date endDate;
    public String location;
    public String rsvpLink;
    public String rsvpGuestListLink;
    public RecurrenceInfo recurrenceInfo;
    public OrganizationLocation orgLocation;
    public List<Integer> categoryIds;

    public NewsEvent() {}

    public NewsEvent(JsonObject jsonObject) {
        deserialize(jsonObject);
    }

    @Override
    public NewsEvent deserialize(JsonObject jsonObject) {
        if (jsonObject == null)
            return this;
        JsonParseHelper properties = new JsonParseHelper(jsonObject);
        id = properties.getAsInt("Id");
        isPublished = properties.getAsBoolean("IsPublished");
        // Posting and event dates are read with getAsDateUtc from keys ending in UTC, while
        // MemberInfo uses getAsDate for its dates.
        postedDate = properties.getAsDateUtc("PostDateUTC");
        title = properties.getAsString("Title");
        description = properties.getAsString("ShortDescription");
        longDescription = properties.getAsString("LongDescription");
        pdf = PdfAsset.getPdfAsset(properties.getAsJsonObject("Pdf"));
        photo = ImageAsset.getImageAsset(properties.getAsJsonObject("Photo"));
        sourceURI = properties.getAsString("SourceURI");
        photoURI = properties.getAsString("PhotoURI");
        socialMediaId = properties.getAsString("SocialMediaId");
        albumId = properties.getAsInt("AlbumId");
        // An unknown code falls back to News, so a code of 7 gives News rather than failing.
        newsFeedType = NewsEventType.fromInt(properties.getAsInt("NewsFeedType"));
        categoryIds = properties.getAsArrayOfIntegers("CategoryIds");
        // Without EventData, the start and end dates, location, RSVP links, isUserEvent,
        // recurrence and orgLocation keep their defaults of null or false.
        JsonObject eventData = properties.getAsJsonObject("EventData");
        if (eventData != null) {
            JsonParseHelper eventProperties = new JsonParseHelper(eventData);
            startDate = eventProperties.getAsDateUtc("StartDateUTC");
            endDate = eventProperties.getAsDateUtc("EndDateUTC");
            pdf = PdfAsset.getPdfAsset(properties.getAsJsonObject("Pdf"));
            location = eventProperties.getAsString("LocationText");
            rsvpLink = eventProperties.getAsString("RSVPLink");
            rsvpGuestListLink = eventProperties.getAsString("RSVPGuestListLink");
            isUserEvent = eventProperties.getAsBoolean("IsMyEvent");
            recurrenceInfo = RecurrenceInfo.getRecurrenceInfo(eventProperties.getAsJsonObject("Recurrence"));
            // The duration is end minus start in milliseconds, so a 90-minute event passes
            // 5,400,000. A missing end date passes 0, which makes each occurrence end at its own
            // start, as does a missing start date.
            if (recurrenceInfo != null)
                recurrenceInfo.updateRecurrenceInfo((endDate == null || startDate == null) ? 0 : endDate.getTime() - startDate.getTime());
            // The venue comes from the Location object inside EventData and is null when that
            // object is absent.
            orgLocation = OrganizationLocation.getOrganizationLocation(eventProperties.getAsJsonObject("Location"));
        }
        return this;
    }

    @Override
    public List<NewsEvent> deserializeCollection(JsonArray array) {
        return JsonParseHelper.deserializeArray(array, NewsEvent.class);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsEvent)) {
            return false;
        }

        NewsEvent event = (NewsEvent) o;
        return (event != null && this.id == event.id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Each constant carries the numeric code that the NewsFeedType property holds.
     */
    public enum NewsEventType {
        News (0),
        Event (1),
        Facebook (2),
        Twitter(3),
        Instagram(4);

        private int _value;
        NewsEventType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
        /**
         * Scans the five constants in declaration order and returns the first whose code matches.
         */
        public static NewsEventType fromInt(int i) {
	        for (NewsEventType e : NewsEventType.values()) {
	            if (e.getValue() == i)
		            return e;
	        }
	        return News;
        }
    }


}
