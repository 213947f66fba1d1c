/*
 * UI tests of adding an event to My Events and mirroring it in the device calendar, backed by a
 * fake calendar provider registered under CalendarContract.AUTHORITY. workshopButton signs in,
 * finds the workshop in the News feed, opens its detail fragment and returns the add/remove
 * button. The tests answer the calendar dialog, grant or partly deny the calendar permissions, and
 * check both member 5's MyEvents on the server and the rows in the fake provider.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Adding an event to My Events writes it to the phone calendar; removing it deletes it there. */
public class CalendarTest extends UiTestBase {

    /** The phone's calendar provider: one calendar the member owns, and its events. */
    public static class PhoneCalendar extends ContentProvider {
        /**
         * In memory: SQLiteDatabase.create(null) keeps nothing on disk, so each new provider
         * starts with the single calendar inserted below.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Tables are named after the first path segment of the CalendarContract URIs, so
            // calendars and events URIs map straight onto them.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_access_level INTEGER)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                    + " eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, deleted INTEGER DEFAULT 0)");
            ContentValues owned = new ContentValues();
            owned.put(CalendarContract.Calendars._ID, 1);
            // Calendar id 1 with owner access; the recurring test checks the written event lands
            // in calendar_id 1.
            owned.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            db.insert("calendars", null, owned);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table comes from the first path segment; grouping and having are not supported.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, so the caller receives a
            // single-event uri.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection is ignored and the row is deleted by the id at the end of the uri, so
            // only single-row uris delete anything.
            return db.delete(uri.getPathSegments().get(0), "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are not stored; 0 rows are reported changed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void answer(String question, int button) {
        ((AlertDialog) awaitDialog(question)).getButton(button).performClick();
    }

    private String myEvents() {
        // Member 5's first membership MyEvents as JSON text, such as [102] before adding and
        // [102,103] after.
        return server.member(5).getAsJsonArray("Memberships").get(0).getAsJsonObject().getAsJsonArray("MyEvents").toString();
    }

    private static Cursor calendarEvents(Activity activity) {
        return activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
    }

    private MainTabBarActivity tabs;
    private NewsEvent workshop;

    /** Priya's add/remove button on the workshop's detail, opened from the News tab. */
    private TextView workshopButton() {
        // Registered before sign-in so the app's content resolver finds the fake provider from the
        // start.
        Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
        // Priya is in the workshop's category; it meets on Tuesdays and Thursdays, 90 minutes.
        tabs = mainTabs("priya.nair@company.example", "Priya2024!");
        ListView feed = tabs.findViewById(R.id.newsListView);
        await(() -> feed.getCount() > 0);
        int position = 0;
        while (!"Small Business Workshop".equals(((NewsEvent) feed.getItemAtPosition(position)).title)) position++;
        workshop = (NewsEvent) feed.getItemAtPosition(position);
        // settle lets the detail fragment transaction finish before its button is looked up.
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, position);
        settle();
        return tabs.getSupportFragmentManager().findFragmentByTag("detailFragment").getView().findViewById(R.id.userEventButton);
    }

    @Test
    public void aCalendarPermissionRefusedInPartIsARefusal() {
        workshopButton().performClick();
        answer("Add this event to your device calendar?", DialogInterface.BUTTON_POSITIVE);
        Intent[] request = new Intent[1];
        // The permission request shows up as a started activity; assigning inside await keeps it
        // once it appears.
        await(() -> (request[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Read is granted and write denied; My Events must stay [102], so a partial grant counts
        // as a refusal.
        shadowOf(tabs).receiveResult(request[0], Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        settle();
        assertEquals("[102]", myEvents());
    }

    @Test
    public void aRecurringEventIsWrittenWithItsRuleAndRemovedAgain() {
        TextView button = workshopButton();

        button.performClick();
        answer("Add this event to your device calendar?", DialogInterface.BUTTON_POSITIVE);
        // Both read and write calendar permissions are asked for, in this order, before anything
        // is written.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, allowRequestedPermissions(tabs));
        await(() -> button.getText().toString().equals("Remove from My Events"));
        assertEquals("[102,103]", myEvents());
        try (Cursor event = calendarEvents(tabs)) {
            assertTrue(event.moveToFirst());
            assertEquals(1, event.getCount());
            assertEquals("Small Business Workshop", event.getString(event.getColumnIndex("title")));
            assertEquals(1, event.getInt(event.getColumnIndex("calendar_id")));
            assertEquals(workshop.startDate.getTime(), event.getLong(event.getColumnIndex("dtstart")));
            // A repeating event stores a duration and no end, as CalendarContract expects for
            // recurring events; P90M is 90 minutes.
            assertEquals("P90M", event.getString(event.getColumnIndex("duration")));
            assertTrue(event.isNull(event.getColumnIndex("dtend")));
            // Weekly on Tuesdays and Thursdays with an UNTIL bound; only the prefix is checked,
            // since the UNTIL value depends on the data.
            assertTrue(event.getString(event.getColumnIndex("rrule")).startsWith("FREQ=WEEKLY;INTERVAL=1;WKST=SU;BYDAY=TU,TH;UNTIL="));
            assertEquals("Chamber Office", event.getString(event.getColumnIndex("eventLocation")));
        }

        // The question comes only because the provider answers that the event is there.
        button.performClick();
        // Confirming removal deletes the provider row and drops 103 from My Events.
        answer("Remove this event from your device calendar?", DialogInterface.BUTTON_POSITIVE);
        await(() -> button.getText().toString().equals("Add to My Events"));
        try (Cursor events = calendarEvents(tabs)) {
            assertEquals(0, events.getCount());
        }
        assertEquals("[102]", myEvents());
    }
}
