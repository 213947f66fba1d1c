/*
 * Models an event read from a JSON object and answers calendar questions about it. deserialize
 * fills each field through JsonParseHelper, then hands the event's length to the parsed
 * RecurrenceInfo so later recurrence lookups can use it. The date queries compare calendar days
 * with ApiUtilities.datesHaveEqualDate. They check the event's own start and end first and then,
 * where a method looks at it, each RecurrenceDateInfo in recurrenceInfo.dateInfo. Equality and
 * hashing use only id.
 */
package com.veltedor.MyAppAPI.Models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Event implements JsonSerializableObject<Event>, JsonSerializableCollection<Event> {
	public int id;
    public boolean isPublished;
    public Date postedDate;
    /**
     * Starts as an empty string so an event built with the no-argument constructor has a non-null
     * title; deserialize replaces it.
     */
    public String title = "";
    public String description;
    public String longDescription;
    public PdfAsset pdf;
    public ImageAsset photo;
    public OrganizationLocation orgLocation;
    public Date startDate;
    public Date endDate;
    public RecurrenceInfo recurrenceInfo;
    public List<Integer> categoryIds;
    public String rsvpLink;
    public String rsvpGuestListLink;
    public int albumId;

    public Event() {}

    public Event(JsonObject jsonObj) {
        deserialize(jsonObj);
    }

    /**
     * Copies the fields shared with a NewsEvent; categoryIds is not assigned here and stays null.
     */
    public Event(NewsEvent newsEvent) {
        this.id = newsEvent.id;
        this.isPublished = newsEvent.isPublished;
        this.postedDate = newsEvent.postedDate;
        this.title = newsEvent.title;
        this.description = newsEvent.description;
        this.longDescription = newsEvent.longDescription;
        this.pdf = newsEvent.pdf;
        this.photo = newsEvent.photo;
        this.startDate = newsEvent.startDate;
        this.endDate = newsEvent.endDate;
        this.rsvpLink = newsEvent.rsvpLink;
        this.rsvpGuestListLink = newsEvent.rsvpGuestListLink;
        this.albumId = newsEvent.albumId;
        this.recurrenceInfo = newsEvent.recurrenceInfo;
        this.orgLocation = newsEvent.orgLocation;
    }

    /**
     * Returns this unchanged for a null object so callers can chain it. startDate and endDate are
     * parsed before the recurrence block below because that block reads them to compute the
     * duration.
     */
    public Event deserialize(JsonObject jsonObj) {
        if(jsonObj == null) return this;
        JsonParseHelper jph = new JsonParseHelper(jsonObj);

        this.id =               jph.getAsInt("Id");
        this.isPublished =      jph.getAsBoolean("IsPublished");
        this.postedDate =       jph.getAsDateUtc("PostDateUTC");
        this.title =            jph.getAsString("Title");
        this.description =      jph.getAsString("ShortDescription");
        this.longDescription =  jph.getAsString("LongDescription");
        this.pdf =              PdfAsset.getPdfAsset(jph.getAsJsonObject("Pdf"));
        this.photo =            ImageAsset.getImageAsset(jph.getAsJsonObject("Photo"));
        this.startDate =        jph.getAsDateUtc("StartDateUTC");
        this.endDate =          jph.getAsDateUtc("EndDateUTC");
        this.rsvpLink =         jph.getAsString("RSVPLink");
        this.rsvpGuestListLink =jph.getAsString("RSVPGuestListLink");
        this.albumId =          jph.getAsInt("AlbumId");
        this.categoryIds =      jph.getAsArrayOfIntegers("CategoryIds");
        this.recurrenceInfo =   RecurrenceInfo.getRecurrenceInfo(jph.getAsJsonObject("Recurrence"));

        // Passes the event length in milliseconds to the recurrence, or 0 when there is no end
        // or start date. For example, 10:00 to 12:00 on the same day gives 7,200,000.
        if (this.recurrenceInfo != null) {
            long diffInDurationMs = 0;

            if (this.endDate != null && this.startDate != null) {
                diffInDurationMs = this.endDate.getTime() - this.startDate.getTime();
            }

            this.recurrenceInfo.updateRecurrenceInfo(diffInDurationMs);
        }

        this.orgLocation =      OrganizationLocation.getOrganizationLocation(jph.getAsJsonObject("Location"));

        return this;
    }

	public List<Event> deserializeCollection(JsonArray jsonArray) {
		return JsonParseHelper.deserializeArray(jsonArray, Event.class);
	}

    /**
     * With searchRecurrenceInfo set and a recurrence present, only occurrence start days count,
     * the event's own startDate is not checked, and a recurrence with no dateInfo gives false.
     * Otherwise the day is compared with startDate alone, so a multi-day event matches only on its
     * first day.
     */
    public boolean hasOccurrenceOnDate(final Date eventDay, boolean searchRecurrenceInfo) {
        if (eventDay == null ||
                this.startDate == null) return false;

        if (this.recurrenceInfo != null && searchRecurrenceInfo) {
            if (this.recurrenceInfo.dateInfo == null) return false;

            if (this.recurrenceInfo != null)  {
                return CollectionUtilities.any(this.recurrenceInfo.dateInfo, new CollectionUtilities.Predicate<RecurrenceDateInfo>() {
                    public boolean evaluate(RecurrenceDateInfo dateInfo) {
                        return ApiUtilities.datesHaveEqualDate(dateInfo.startDate, eventDay);
                    }
                });
            }
        } else {
            return ApiUtilities.datesHaveEqualDate(eventDay, this.startDate);
        }

        return false;
    }

    /**
     * True when start and end fall on different calendar days; a missing date counts as
     * single-day.
     */
    public boolean isMultiDay() {
        if (this.startDate == null || this.endDate == null) return false;
        return !ApiUtilities.datesHaveEqualDate(this.startDate, this.endDate);
    }

    /**
     * Checks the event's own start day first, then each occurrence's start day.
     */
    public boolean isStartDay(Date day) {
        if (day == null || this.startDate == null) return false;

        if (ApiUtilities.datesHaveEqualDate(this.startDate, day)) return true;

        if (this.recurrenceInfo == null ||
                this.recurrenceInfo.dateInfo == null) return false;

        for (RecurrenceDateInfo dateInfo : this.recurrenceInfo.dateInfo) {
            if (ApiUtilities.datesHaveEqualDate(dateInfo.startDate, day)) return true;
        }

        return false;
    }

    public boolean isEndDay(Date day) {
        // With no endDate the end is taken as startDate, so a single-date event ends on the day it
        // starts.
        Date end = (this.endDate == null) ? this.startDate : this.endDate;
        if (day == null || this.startDate == null) return false;

        if (ApiUtilities.datesHaveEqualDate(end, day)) return true;

        if (this.recurrenceInfo == null ||
                this.recurrenceInfo.dateInfo == null) return false;

        for (RecurrenceDateInfo dateInfo : this.recurrenceInfo.dateInfo) {
            if (ApiUtilities.datesHaveEqualDate(dateInfo.endDate, day)) return true;
        }

        return false;
    }

    /**
     * Picks the first occurrence starting on that day with a non-empty link; otherwise, or with no
     * date or recurrence, falls back to the event-wide rsvpLink.
     */
    public String rsvpLinkForDate(Date date) {
        if (date == null || this.recurrenceInfo == null ||
                this.recurrenceInfo.dateInfo == null) return this.rsvpLink;

        for (RecurrenceDateInfo dateInfo : this.recurrenceInfo.dateInfo) {
            if (ApiUtilities.datesHaveEqualDate(date, dateInfo.startDate) &&
                    dateInfo.rsvpLink != null && !dateInfo.rsvpLink.isEmpty()) {
                return dateInfo.rsvpLink;
            }
        }

        return this.rsvpLink;
    }

    /**
     * Builds a sentence from the recurrence type and interval: a Daily interval of 1 gives "Occurs
     * daily" and 3 gives "Occurs every 3 days". Types other than Daily, Weekly and Monthly, or no
     * recurrence at all, give an empty string.
     */
    public String recurrenceText() {
        if (this.recurrenceInfo == null) return "";

        if (this.recurrenceInfo.recurrenceType == RecurrenceInfo.RecurrenceType.Daily) {
            return (this.recurrenceInfo.interval == 1) ? "Occurs daily" : "Occurs every "+this.recurrenceInfo.interval+" days";
        }

        if (this.recurrenceInfo.recurrenceType == RecurrenceInfo.RecurrenceType.Weekly) {
            String recurrenceText = (this.recurrenceInfo.interval == 1) ? "Occurs weekly on " : "Occurs every "+this.recurrenceInfo.interval+" weeks on ";
            if (this.recurrenceInfo.daysOfWeekMask != 0) {
                // Bit i of daysOfWeekMask stands for the DayOfWeek whose value is 1 << i; a mask
                // of 5 sets bits 0 and 2, appending the names for values 1 and 4 in that order.
                for ( int i = 0; i <= 6; i++) {
                    int thisDayOfWeekMaskValue = 1 << i;
                    if ((this.recurrenceInfo.daysOfWeekMask & thisDayOfWeekMaskValue) != 0) {
                        String dayOfWeek = RecurrenceInfo.DayOfWeek.fromInt(thisDayOfWeekMaskValue).name();
                        recurrenceText += dayOfWeek + ", ";
                    }
                }
            }
            // Drops the ", " left after the last day, or the " on " when no day is set.
            return recurrenceText.substring(0, recurrenceText.length() - (recurrenceText.endsWith(", ") ? 2 : 4));
        }

        if (this.recurrenceInfo.recurrenceType == RecurrenceInfo.RecurrenceType.Monthly) {
            String recurrenceText = (this.recurrenceInfo.interval == 1) ? "Occurs monthly" : "Occurs every "+this.recurrenceInfo.interval+" months";
            recurrenceText += " on the ";

            if (this.recurrenceInfo.daysOfMonthMask != 0) {
                // Bit i selects DayOfMonthNames[i], covering 31 possible days; the last ", " is
                // cut off afterwards.
                for (int i = 0; i <= 30; i++) {
                    int thisDayOfMonthMaskValue = 1 << i;
                    if ((this.recurrenceInfo.daysOfMonthMask & thisDayOfMonthMaskValue) != 0) {
                        recurrenceText += RecurrenceInfo.DayOfMonthNames[i] + ", ";
                    }
                }
                return recurrenceText.substring(0, recurrenceText.length() - 2);
            } else if (this.recurrenceInfo.weekNumber != 0 && this.recurrenceInfo.daysOfWeekMask != 0) {
                String weekName = RecurrenceInfo.WeekNames[this.recurrenceInfo.weekNumber - 1];
                recurrenceText +=  weekName + " ";

                for (int i = 0; i <= 6; i++) {
                    int thisDayOfWeekMaskValue = 1 << i;
                    if ((this.recurrenceInfo.daysOfWeekMask & thisDayOfWeekMaskValue) != 0) {
                        String dayOfWeek = RecurrenceInfo.DayOfWeek.fromInt(thisDayOfWeekMaskValue).name();
                        recurrenceText += dayOfWeek;
                        // Only the lowest set day bit is named, so a mask with several days still
                        // yields a single day.
                        break;
                    }
                }

                recurrenceText += " of the month";
                return recurrenceText;
            } else {
                return recurrenceText;
            }

        }

        return "";
    }

    /**
     * Two events are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Event)) return false;
        Event event = (Event) o;
        return this.id == event.id;
    }

    @Override
    public int hashCode() {
        // Mixes only id, giving 37 + id, so it agrees with equals.
        int prime = 37;
        int result = 1;
        result = prime * result + this.id;
        return result;
    }

    // Iterates day by day (with a cap at the event end date) looking for a start date match
    public Date startDateForSpecificDate(Date specificDate) {
        // Needs startDate and endDate set. Starting at midnight of the start day, a day is checked
        // only while it begins before endDate. For 10:00 Monday to 12:00 Wednesday this checks
        // Monday, Tuesday and Wednesday, but an end at Wednesday 00:00 stops after Tuesday. A
        // match returns the event's own startDate; otherwise the recurrence is asked, and with no
        // recurrence the result is null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ApiUtilities.startOfDay(this.startDate));

        while (this.endDate.after(calendar.getTime())) {
            if (ApiUtilities.datesHaveEqualDate(calendar.getTime(), specificDate)) return this.startDate;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (this.recurrenceInfo == null) return null;
        return this.recurrenceInfo.startDateForSpecificDate(specificDate);
    }

    /**
     * Walks the same days as startDateForSpecificDate but returns endDate on a match, and
     * otherwise the recurrence's end for that day.
     */
    public Date endDateForSpecificDate(Date specificDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ApiUtilities.startOfDay(this.startDate));

        while (this.endDate.after(calendar.getTime())) {
            if (ApiUtilities.datesHaveEqualDate(calendar.getTime(), specificDate)) return this.endDate;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (this.recurrenceInfo == null) return null;
        return this.recurrenceInfo.endDateForSpecificDate(specificDate);
    }
}
