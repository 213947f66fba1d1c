/*
 * Robolectric UI tests for the Events tab. Each test opens the main tabs as one account, switches
 * the bottom navigation to Events and waits for the list, then drives the calendar, the day list,
 * search, the My Events filter and the event detail fragment. List rows are read back as plain
 * strings, with date headers prefixed by "# ", so assertions compare simple lists. Expected dates
 * are computed from today with day and at. Membership changes are checked against the fake
 * server's data, and a new "/events?" line in its request log marks a list reload.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppUI.Events.EventDetailFragment;
import com.veltedor.MyAppUI.Events.EventsListHeader;
import com.veltedor.MyAppUI.Events.EventsListItem;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsTabTest extends UiTestBase {

    private static final String JAMIE = "jamie.lee@company.example", PRIYA = "priya.nair@company.example";
    /**
     * The two calendar permissions, in the order the add flow's permission request is expected to
     * carry them and the order the tests grant them.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * Both fields are set by openEvents. list is assigned inside the await condition, so it stays
     * null until the Events fragment has inflated its list view.
     */
    private MainTabBarActivity tabs;
    private ListView list;

    /** Jamie: categories 1 and 3, no events of hers; Priya: all categories, the expo (102) is hers. */
    private void openEvents(String email) {
        // Picks the password that matches the account. Any other email falls back to the guest
        // password, which aGuestCannotChangeMyEvents relies on.
        tabs = mainTabs(email, email.equals(JAMIE) ? "Lee-Secret9" : email.equals(PRIYA) ? "Priya2024!" : "guest123");
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_events);
        // The wait needs two things: the list view must exist, and the message view must no longer
        // show the loading text. message() returns null while the view is hidden, and that also
        // ends the wait.
        await(() -> (list = tabs.findViewById(R.id.eventsListView)) != null && !"Loading events…".equals(message()));
    }

    private String message() {
        TextView message = tabs.findViewById(R.id.messageTextView);
        // Returns null when the message view is not VISIBLE, so callers can tell a hidden message
        // from one with empty text.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    private static Date day(int days) {
        // Now plus the given number of days, keeping the current time of day. Negative values go
        // into the past, as the search test's day -20 does.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static Date at(int days, int hour, int minute) {
        // Midnight of that day plus the minutes turned into milliseconds. at(2, 15, 0) adds 900
        // minutes, which is 54,000,000 ms. The L suffix keeps the product in long arithmetic.
        return new Date(ApiUtilities.startOfDay(day(days)).getTime() + (hour * 60 + minute) * 60000L);
    }

    private static String header(int days) {
        // Formats with the default locale and time zone, the same form the list's date header is
        // expected to use for that day.
        return "# " + new SimpleDateFormat("dd MMMM").format(day(days));
    }

    /** The visible day of the calendar's shown month. */
    private CheckedTextView dayView(Date date) {
        // Collects every CheckedTextView under the calendar and returns the first visible one
        // whose date equals the target. It returns null when the shown month lacks that day, and
        // callers then fail with a NullPointerException.
        List<View> found = new ArrayList<>();
        collect(tabs.findViewById(R.id.calendarView), CheckedTextView.class, found);
        try {
            for (View view : found) {
                // getMethod finds public methods only. setAccessible lets invoke run even when the
                // day view's own class is not public.
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (view.getVisibility() == View.VISIBLE && getDate.invoke(view).equals(CalendarDay.from(date))) return (CheckedTextView) view;
            }
        } catch (ReflectiveOperationException e) {
            // A missing or unreachable getDate turns into a test failure instead of a silent null.
            throw new AssertionError(e);
        }
        return null;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        // A depth-first walk: the view itself is checked before its children, and only ViewGroups
        // are descended into.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    private boolean marked(Date date) {
        ((MaterialCalendarView) tabs.findViewById(R.id.calendarView)).setCurrentDate(date);
        // Moving the calendar and letting pending work run makes the month's day cells exist
        // before dayView searches them.
        settle();
        CharSequence text = dayView(date).getText();
        // A day counts as marked when its label carries at least one DotSpan. A label that is not
        // Spanned counts as unmarked.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DotSpan.class).length > 0;
    }

    /** Taps the day on the calendar, as a member does. */
    private List<String> choose(int days) {
        ((MaterialCalendarView) tabs.findViewById(R.id.calendarView)).setCurrentDate(day(days));
        settle();
        dayView(day(days)).performClick();
        // Settling after the click lets the list refill for the chosen day before rows() reads it.
        settle();
        return rows();
    }

    /** Whether the chosen day lists the events under its date (the first Monday adds the board meeting). */
    private boolean listed(int days, String... titles) {
        List<String> rows = choose(days);
        // The size bound allows the header, the titles and one extra row for a first-Monday board
        // meeting, so listed(2, "Networking Breakfast") accepts at most 3 rows. rows.get(0) throws
        // on an empty list, so a day without events fails with an exception rather than returning
        // false.
        return rows.get(0).equals(header(days)) && rows.containsAll(Arrays.asList(titles)) && rows.size() <= titles.length + 2;
    }

    /** "# 19 December" for a date header, the title for an event. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each position is requested from the adapter with no view to reuse, so the row
            // reflects the adapter's current data rather than what the ListView last laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add((row instanceof EventsListHeader ? "# " : "") + text(row, R.id.titleTextView));
        }
        return rows;
    }

    private EventsListItem row(String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Skips header rows and returns the first event row with exactly this title, or null
            // when there is none.
            if (row instanceof EventsListItem && text(row, R.id.titleTextView).equals(title)) return (EventsListItem) row;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View openDetail(String title) {
        // Positions come from rows(), which counts header rows too, so they match adapter
        // positions. The same value also serves as the item id.
        int position = rows().indexOf(title);
        list.performItemClick(row(title), position, position);
        settle();
        // The detail is found by its fragment tag. The assert fails if the tap opened nothing or
        // opened a different fragment.
        Fragment detail = tabs.getSupportFragmentManager().findFragmentByTag("eventDetail");
        assertTrue(detail instanceof EventDetailFragment);
        return detail.getView();
    }

    private static void answer(String question, int button) {
        ((AlertDialog) awaitDialog(question)).getButton(button).performClick();
        settle();
    }

    private long eventLoads() {
        // Counts event list requests in the server log. Tests take this count before an action and
        // wait for it to grow, which detects the reload the action causes.
        return server.requestLog().stream().filter(line -> line.contains("/events?")).count();
    }

    private boolean mine(int memberId, int eventId) {
        // Reads the first membership's MyEvents array as JSON text and matches the id between word
        // boundaries. For example, 102 matches "[102,105]" but 10 does not.
        return server.member(memberId).getAsJsonArray("Memberships").get(0).getAsJsonObject().getAsJsonArray("MyEvents").toString().matches(".*\\b" + eventId + "\\b.*");
    }

    /** The first day from tomorrow on a Tuesday or Thursday, when the workshop (103) meets. */
    private static int workshopDay() {
        int days = 1;
        while (!Arrays.asList(Calendar.TUESDAY, Calendar.THURSDAY).contains(dayOfWeek(days))) days++;
        return days;
    }

    private static int dayOfWeek(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(days));
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /** A day with none of Jamie's events: not the breakfast, expo, walk or first-Monday meeting. */
    private static int quietDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(13));
        // Uses day 13 unless it is a Monday within the first seven days of its month, the board
        // meeting's day. In that case it uses day 14, a Tuesday, which has no such meeting.
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && calendar.get(Calendar.DAY_OF_MONTH) <= 7 ? 14 : 13;
    }

    @Test
    public void theCalendarMarksDaysWithEventsAndAChosenDayListsThemUnderItsDate() {
        openEvents(JAMIE);
        // Day 2 holds the breakfast, so it must carry a dot, and the quiet day must not.
        assertTrue(marked(day(2)));
        assertFalse(marked(day(quietDay())));

        assertTrue(listed(2, "Networking Breakfast"));
        EventsListItem breakfast = row("Networking Breakfast");
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        // The expected times are local 3:00 PM and 4:30 PM on day 2, formatted the same way as the
        // row.
        assertEquals(time.format(at(2, 15, 0)), text(breakfast, R.id.startTimeTextView));
        assertEquals(time.format(at(2, 16, 30)), text(breakfast, R.id.endTimeTextView));
        assertEquals("Chamber Office", text(breakfast, R.id.locationTextView));
    }

    @Test
    public void multiDayAndRecurringEventsShowOnEachOfTheirDays() {
        openEvents(JAMIE);
        // Day 9 has only the recurring walk and day 10 only the expo, so each event shows on its
        // own days and not on the other's.
        assertTrue(listed(9, "Morning Walk") && !rows().contains("Regional Business Expo"));
        assertTrue(listed(10, "Regional Business Expo") && !rows().contains("Morning Walk"));
        assertTrue(listed(11, "Morning Walk", "Regional Business Expo"));
        // On a middle day of the multi-day expo the row shows a placeholder instead of a start
        // time.
        assertEquals("- - -", text(row("Regional Business Expo"), R.id.startTimeTextView));
        assertTrue(listed(12, "Regional Business Expo"));
        // On the expo's last day the end time is 1:00 AM on day 12.
        assertEquals(new SimpleDateFormat("h:mm a").format(at(12, 1, 0)), text(row("Regional Business Expo"), R.id.endTimeTextView));
    }

    @Test
    public void aDayWithoutEventsShowsTheNoEventsMessage() {
        openEvents(JAMIE);
        // A day with no events yields no rows at all, not even a date header.
        assertEquals(Arrays.asList(), choose(quietDay()));
        assertEquals("No events are scheduled.", message());
    }

    @Test
    public void aFailedLoadShowsTheNoEventsMessage() {
        // The board meeting (104), which no news item shows, gets a start the server cannot read.
        server.data().getAsJsonArray("Events").get(3).getAsJsonObject().addProperty("StartDateUTC", "soon");
        // openEvents still returns here, because the message then shows the no-events text instead
        // of the loading text.
        openEvents(JAMIE);
        assertEquals("No events are scheduled.", message());
        assertEquals(0, list.getCount());
    }

    @Test
    public void myEventsListsTheMembersFutureEvents() {
        // Priya also attended the past clean-up day (105).
        server.data().getAsJsonArray("Members").get(4).getAsJsonObject().getAsJsonArray("Memberships").get(0).getAsJsonObject()
                .getAsJsonArray("MyEvents").add(105);
        // Only future events are listed, so the past event 105 just added must not appear.
        openEvents(PRIYA);
        tabs.findViewById(R.id.myEventsButton).performClick();
        settle();
        // The My Events view hides the calendar.
        assertEquals(View.GONE, tabs.findViewById(R.id.calendarView).getVisibility());
        // The multi-day expo repeats under the header of each of its three days.
        assertEquals(Arrays.asList(header(10), "Regional Business Expo", header(11), "Regional Business Expo", header(12), "Regional Business Expo"), rows());
    }

    private MenuItem menuItem(int id) {
        List<View> bars = new ArrayList<>();
        collect(tabs.getWindow().getDecorView(), Toolbar.class, bars);
        // Searches every Toolbar under the window's decor view and returns the item from the first
        // menu that holds the id, or null when none does.
        for (View bar : bars) if (((Toolbar) bar).getMenu().findItem(id) != null) return ((Toolbar) bar).getMenu().findItem(id);
        return null;
    }

    @Test
    public void searchFiltersByTitleDescriptionAndPlace() {
        openEvents(JAMIE);
        MenuItem search = menuItem(R.id.search);
        search.expandActionView();
        settle();
        // Expanding the search action hides the calendar, the same as the My Events view.
        assertEquals(View.GONE, tabs.findViewById(R.id.calendarView).getVisibility());
        SearchView searchView = (SearchView) search.getActionView();
        // With submit false, the list is filtered as the query text changes, without pressing
        // submit.
        searchView.setQuery("expo", false);
        assertEquals(Arrays.asList(header(10), "Regional Business Expo"), rows());
        searchView.setQuery("coffee", false);
        assertEquals(Arrays.asList(header(2), "Networking Breakfast"), rows());
        // Riverside Hall is the clean-up day's place only.
        searchView.setQuery("Riverside", false);
        // The matches are grouped under date headers in date order, so the past clean-up day comes
        // before the expo.
        assertEquals(Arrays.asList(header(-20), "Harbor Clean-up Day", header(10), "Regional Business Expo"), rows());
    }

    @Test
    public void theRowButtonAddsToMyEventsAndTheCalendarOnceThePermissionIsGranted() {
        openEvents(JAMIE);
        choose(2);
        // The count is taken before the tap, so the wait below reacts only to the reload this flow
        // causes.
        long loads = eventLoads();
        row("Networking Breakfast").findViewById(R.id.userEventButton).performClick();
        answer("Add this event to your device calendar?", DialogInterface.BUTTON_POSITIVE);

        // Confirming the dialog requests both calendar permissions, and My Events stays unchanged
        // until they are granted.
        assertArrayEquals(CALENDAR, shadowOf(tabs).getLastRequestedPermission().requestedPermissions);
        assertFalse(mine(2, 101));
        shadowOf(tabs.getApplication()).grantPermissions(CALENDAR);
        // The result is delivered by hand with both entries 0, PERMISSION_GRANTED. The grant just
        // above also makes any later permission check pass.
        tabs.onRequestPermissionsResult(10, CALENDAR, new int[]{0, 0});
        await(() -> eventLoads() > loads);
        assertTrue(mine(2, 101));
        // The first insert into the content resolver is the calendar event, carrying the
        // breakfast's title.
        assertEquals("Networking Breakfast", shadowOf(tabs.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        // The row is built again after the reload, and its button is selected once the event is in
        // My Events.
        assertTrue(row("Networking Breakfast").findViewById(R.id.userEventButton).isSelected());
    }

    /** The phone calendar holding one matching event. */
    private static class CalendarRow extends BaseCursor {
        /**
         * The cursor starts before its first row. The first moveToNext moves to row 0 and returns
         * true, and every later call returns false.
         */
        private int position = -1;

        @Override public int getCount() { return 1; }
        @Override public boolean moveToNext() { return ++position == 0; }
        /**
         * Every column maps to index 0 and reads as 55, so any event id the app reads from this
         * cursor is 55.
         */
        @Override public int getColumnIndex(String column) { return 0; }
        @Override public long getLong(int column) { return 55; }
        @Override public void close() { }
    }

    @Test
    public void theRowButtonRemovesFromMyEventsAndTheCalendar() {
        // The permissions are granted up front, so removing needs no permission request. The fake
        // cursor then answers calendar event queries with its single row.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(CALENDAR);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).setCursor(CalendarContract.Events.CONTENT_URI, new CalendarRow());
        openEvents(PRIYA);
        choose(10);
        long loads = eventLoads();
        // The expo starts selected because it is already in this member's My Events.
        assertTrue(row("Regional Business Expo").findViewById(R.id.userEventButton).isSelected());
        row("Regional Business Expo").findViewById(R.id.userEventButton).performClick();
        answer("Remove this event from your device calendar?", DialogInterface.BUTTON_POSITIVE);

        await(() -> eventLoads() > loads);
        assertFalse(mine(5, 102));
        // The deleted URI ends in 55, the id the fake cursor returned.
        assertEquals("content://com.android.calendar/events/55", shadowOf(tabs.getContentResolver()).getDeletedUris().get(0).toString());
        assertFalse(row("Regional Business Expo").findViewById(R.id.userEventButton).isSelected());
    }

    @Test
    public void aGuestCannotChangeMyEvents() {
        openEvents("guest@company.example");
        choose(10);
        row("Regional Business Expo").findViewById(R.id.userEventButton).performClick();
        // For a guest, the tap shows no confirmation dialog and sends no membership request.
        settle();
        assertNull(dialogWith("Add this event to your device calendar?"));
        assertFalse(server.requestLog().stream().anyMatch(line -> line.startsWith("POST /api/members/3/events")));
        // The detail screen also hides the My Events button for a guest.
        assertEquals(View.GONE, openDetail("Regional Business Expo").findViewById(R.id.userEventButton).getVisibility());
    }

    @Test
    public void theDetailShowsTheChosenOccurrenceOfARecurringEvent() {
        openEvents(PRIYA);
        // A Tuesday or Thursday, so the day lists an occurrence of the weekly workshop.
        int days = workshopDay();
        choose(days);
        View detail = openDetail("Small Business Workshop");
        assertEquals("Small Business Workshop", text(detail, R.id.titleTextView));
        // The date line uses the chosen occurrence's day and runs from 1:00 to 2:30.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a").format(at(days, 1, 0)) + " - " + new SimpleDateFormat("h:mm a").format(at(days, 2, 30)),
                text(detail, R.id.dateTextView));
        assertEquals("Occurs weekly on Tuesday, Thursday", text(detail, R.id.recurrenceTextView));
        assertEquals("Chamber Office\n120 Harbor Street\nHarbor City CA 94000", text(detail, R.id.locationTextView));
        assertEquals("Hands-on sessions on bookkeeping, marketing and hiring. Each session stands alone.", text(detail, R.id.descriptionTextView));
        detail.findViewById(R.id.rsvpButton).performClick();
        // The RSVP button starts an activity whose data is the event's RSVP link.
        assertEquals("https://harborcity.example.org/rsvp/103", shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDetailsAlbumButtonOpensTheAlbumInPhotos() {
        openEvents(PRIYA);
        choose(workshopDay());
        View detail = openDetail("Small Business Workshop");
        // The album button appears only after an asynchronous load, so the test waits for it
        // before checking the PDF button.
        await(() -> detail.findViewById(R.id.albumButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.pdfButton).getVisibility());
        detail.findViewById(R.id.albumButton).performClick();
        settle();
        // Tapping the album switches the bottom navigation to Photos, and the album's title then
        // appears there.
        assertEquals(R.id.navigation_photos, ((BottomNavigationView) tabs.findViewById(R.id.navigation)).getSelectedItemId());
        await(() -> find(tabs, TextView.class, "Workshops") != null);
    }

    @Test
    public void theDetailsPdfAndShareButtonsOpenTheDocumentAndTheChooser() {
        openEvents(JAMIE);
        choose(11);
        View detail = openDetail("Regional Business Expo");
        assertEquals(View.GONE, detail.findViewById(R.id.albumButton).getVisibility());
        detail.findViewById(R.id.pdfButton).performClick();
        // The PDF opens through an online document viewer URL that wraps the document's own link.
        assertEquals("https://docs.google.com/gview?url=https://harborcity.example.org/docs/expo-floor-plan.pdf",
                shadowOf(tabs).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.shareButton).performClick();
        assertNotNull(awaitDialog("Share to..."));
    }

    @Test
    public void theDetailsButtonChangesMyEventsAndBackReloadsTheList() {
        openEvents(JAMIE);
        choose(2);
        View detail = openDetail("Networking Breakfast");
        TextView button = detail.findViewById(R.id.userEventButton);
        assertEquals("Add to My Events", button.getText().toString());
        button.performClick();
        // Declining the device calendar still adds the event to My Events; only the calendar
        // insert is skipped.
        answer("Add this event to your device calendar?", DialogInterface.BUTTON_NEGATIVE);
        // The button's label changes only after the membership update completes, so the test waits
        // for it.
        await(() -> button.getText().toString().equals("Remove from My Events"));
        assertTrue(mine(2, 101));

        long loads = eventLoads();
        tabs.onBackPressed();
        // Back removes the detail fragment and reloads the list. The test waits for both the new
        // events request and the fragment's removal.
        await(() -> eventLoads() > loads && tabs.getSupportFragmentManager().findFragmentByTag("eventDetail") == null);
        settle();
        // The rebuilt row shows the membership made from the detail screen.
        assertTrue(row("Networking Breakfast").findViewById(R.id.userEventButton).isSelected());
    }
}
