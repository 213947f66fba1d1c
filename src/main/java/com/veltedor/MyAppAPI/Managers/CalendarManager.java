package com.veltedor.MyAppAPI.Managers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;

import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The calendar manager handles writing data to the user's phone calendar.
 */
public class CalendarManager {

    // The id of the calendar to write to (there is usually only one calendar).
    private static int calendarId = -1;

    /**
     * Get the id of the calendar to write to.
     *
     * @return The id of the calendar to write to.
     */
    private static int getCalendarId() {

        // If the id is already populated, then return it. If not, continue.
        if (calendarId != -1) {
            // The id is static, so it is resolved at most once per process and reused by every
            // later call.
            return calendarId;
        }
        // 1 is stored before querying. If the query yields no cursor or no owner calendar, 1
        // becomes the cached id and the provider is never asked again.
        calendarId = 1;

        // Find the calendar.
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        // AppContext.context must be set before the first call.
        ContentResolver mContentResolver = AppContext.context.getContentResolver();
        Cursor mCalendarCursor = mContentResolver.query(calendars,
                // Specify fields to retrieve
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL},
                // Specify rows to retrieve
                null,
                // Selection arg
                null,
                // Sort order
                null);

        // A null cursor leaves the fallback id of 1 in place and cached.
        if (mCalendarCursor == null) {
            return calendarId;
        }

        // Find the owner calendar.
        mCalendarCursor.moveToFirst();
        // All rows are scanned, so when several calendars have owner access, the last one read
        // wins.
        for (int count = 0; count < mCalendarCursor.getCount(); ++count) {
            // Columns 1 and 0 are the access level and the _ID, in the order of the projection
            // above.
            if (mCalendarCursor.getInt(1) == CalendarContract.Calendars.CAL_ACCESS_OWNER) {
                calendarId = mCalendarCursor.getInt(0);
            }
            mCalendarCursor.moveToNext();
        }

        // Close and return.
        mCalendarCursor.close();
        return calendarId;
    }

    /**
     * Add an event to the user's calendar.
     *
     * @param event The event to add to the calendar.
     */
    static void addEvent(Event event) {

        // Verify we have the permission.
        if (ActivityCompat.checkSelfPermission(AppContext.context, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not yet granted.
            return;
        }

        // Get the content resolver.
        ContentResolver cr = AppContext.context.getContentResolver();

        // Get the values to add.
        ContentValues values = getContentValues(event);

        // Add the event.
        cr.insert(CalendarContract.Events.CONTENT_URI, values);

    }

    /**
     * Remove an event from the user's calendar.
     *
     * @param event The event to remove the calendar.
     */
    static void removeEvent(Event event) {

        // Verify we have the permission.
        if (ActivityCompat.checkSelfPermission(AppContext.context, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not yet granted.
            return;
        }

        // Get the content resolver.
        ContentResolver cr = AppContext.context.getContentResolver();

        // Get the events in this calendar with the given title.
        Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE},
                CalendarContract.Events.CALENDAR_ID + "=" + getCalendarId() + " AND " + CalendarContract.Events.TITLE + "=?",
                new String[]{String.valueOf(event.title)}, null);

        // A null cursor means nothing is deleted and no error is reported.
        if (c == null) {
            return;
        }

        // Delete the event or events (should only be 1).
        while (c.moveToNext()) {
            // Matching is by calendar id and title only, so every event in that calendar with the
            // same title is removed.
            long eventId = c.getLong(c.getColumnIndex(CalendarContract.Events._ID));
            Uri deleteEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            cr.delete(deleteEventUri, null, null);
        }
        // The cursor is closed only after all matching rows have been deleted.
        c.close();
    }


    /**
     * Check if an event already exists in the calendar. If it has been deleted and is in the trashcan, then it will return False.
     *
     * @param event The event to find in the calendar.
     * @return True if and only if the event is found.
     */
    public static boolean isEventInCalendar(Event event) {

        // Verify we have the permission to read the calendar.
        if (ActivityCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not yet granted.
            return false;
        }

        // Get the content resolver.
        ContentResolver cr = AppContext.context.getContentResolver();

        // Get the events in this calendar with the given title.
        Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE},
                CalendarContract.Events.CALENDAR_ID + "=" + getCalendarId() + " AND " + CalendarContract.Events.TITLE + "=?"
                        + " AND " + CalendarContract.Events.DELETED + " != 1",
                new String[]{String.valueOf(event.title)}, null);

        // A null cursor is reported as not found.
        if (c == null) {
            return false;
        }

        // Rows flagged DELETED stay in the provider until synced, so the query excludes them and
        // they do not count as present.
        boolean result = c.getCount() != 0;

        c.close();

        return result;
    }

    /**
     * Get the event details for the given event.
     *
     * @param event The event to get the details for.
     * @return The Content Values to add the event to the calendar.
     */
    private static ContentValues getContentValues(Event event) {
        // Create and populate values to be added to the calendar.
        ContentValues values = new ContentValues();
        // Without both dates the values come back empty, with no title or calendar id.
        if (event.startDate == null || event.endDate == null) {
            return values;
        }

        if (event.recurrenceInfo != null) {
            // Get the duration of the event in minutes.
            long duration = event.endDate.getTime() - event.startDate.getTime();
            // The duration is truncated to whole minutes: 10:00 to 11:30 gives 5,400,000 ms, which
            // is 90 minutes and "P90M", and 59 extra seconds would be dropped.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);

            // Set the values; a duration cannot be combined with an explicit end time.
            values.put(CalendarContract.Events.DURATION, "P" + minutes + "M");
            values.put(CalendarContract.Events.DTSTART, event.startDate.getTime());
            values.put(CalendarContract.Events.RRULE, event.recurrenceInfo.getRruleString());
        } else {
            // The event is not repeating.
            values.put(CalendarContract.Events.DTSTART, event.startDate.getTime());
            values.put(CalendarContract.Events.DTEND, event.endDate.getTime());
        }

        values.put(CalendarContract.Events.TITLE, event.title);
        values.put(CalendarContract.Events.DESCRIPTION, event.description);
        // An event without an organisation location is written with an empty location rather than
        // null.
        values.put(CalendarContract.Events.EVENT_LOCATION, event.orgLocation == null ? "" : event.orgLocation.name);
        // The device's time zone at the moment of insert is recorded with the event.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // This may trigger the one-time calendar lookup.
        values.put(CalendarContract.Events.CALENDAR_ID, getCalendarId());

        return values;
    }
}
