/*
 * Unit tests of model and utility rules under Robolectric: JsonParseHelper's defaults for missing
 * or mistyped values, grouping by CollectionUtilities.groupByList, local-day comparison in
 * ApiUtilities, and Event's handling of recurring and multi-day events. Instants are built with
 * utc, which parses wire-style times as UTC, and localDay, which anchors on the local start of the
 * day containing noon UTC, so the checks hold in the runner's default zone.
 */
package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.CollectionUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API's rules the jobs rest on. Event times are near noon UTC, on one local day in most zones. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    private static JsonObject json(String text) {
        // The text must be a JSON object; getAsJsonObject throws for an array or a primitive.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static Date utc(String wire) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing with a ParsePosition returns null instead of throwing on bad text, so a typo in
        // a test date surfaces later as a null Date.
        return format.parse(wire, new ParsePosition(0));
    }

    /** A time of the local calendar day that noon UTC of the given day falls on. */
    private static Date localDay(String day, int hour) {
        // Example: localDay("2030-03-05", 8) takes 12:00 UTC on the 5th, moves back to local
        // midnight through startOfDay and adds 8 hours, giving 08:00 local on the 5th. Multiplying
        // by a long literal keeps the hour arithmetic in long.
        return new Date(ApiUtilities.startOfDay(utc(day + "T12:00")).getTime() + hour * 3600_000L);
    }

    @Test
    public void absentOrNullKeysGiveEmptyValues() {
        // Ids mixes numbers with a string, to check that non-numeric entries are dropped rather
        // than failing the whole list.
        JsonParseHelper helper = new JsonParseHelper(json("{\"Null\":null,\"Text\":\"x\",\"Ids\":[1,\"a\",3]}"));

        assertEquals("", helper.getAsString("Missing"));
        assertEquals("", helper.getAsString("Null"));
        // A string asked for as an int gives 0, not an exception.
        assertEquals(0, helper.getAsInt("Text"));
        assertFalse(helper.getAsBoolean("Missing"));
        assertNull(helper.getAsDateUtc("Null"));
        assertNull(helper.getAsJsonObject("Text"));
        assertNull(helper.getAsArray("Missing"));
        assertEquals(Arrays.asList(1, 3), helper.getAsArrayOfIntegers("Ids"));
        // A missing key yields an empty list here, unlike getAsArray, which gives null.
        assertEquals(Collections.emptyList(), helper.getAsArrayOfIntegers("Missing"));
    }

    @Test
    public void groupByListPutsAnElementOnceUnderEveryKey() {
        // expo maps to mon twice and to tue, talk to tue only; the expected groups show the
        // repeated mon adds expo once and that each group keeps input order.
        Map<String, List<String>> groups = CollectionUtilities.groupByList(Arrays.asList("expo", "talk"),
                item -> item.equals("expo") ? Arrays.asList("mon", "tue", "mon") : Collections.singletonList("tue"));

        assertEquals(Collections.singletonList("expo"), groups.get("mon"));
        assertEquals(Arrays.asList("expo", "talk"), groups.get("tue"));
    }

    @Test
    public void daysCompareByLocalCalendarDay() {
        // early is local midnight of the 5th and late the last millisecond of that same local day:
        // the widest pair on one day.
        Date early = localDay("2030-03-05", 0), late = new Date(localDay("2030-03-06", 0).getTime() - 1);

        assertTrue(ApiUtilities.datesHaveEqualDate(early, late));
        // One millisecond later crosses into the 6th, so the days differ; a null argument gives
        // false rather than throwing.
        assertFalse(ApiUtilities.datesHaveEqualDate(late, localDay("2030-03-06", 0)));
        assertFalse(ApiUtilities.datesHaveEqualDate(null, late));
        assertEquals(early, ApiUtilities.startOfDay(late));
    }

    @Test
    public void recurringEventIsFoundOnItsOccurrenceDays() {
        // Two occurrences, on the 5th and 7th at 12:00 UTC, with the event's own 90-minute length;
        // the first occurrence has an empty RSVP link, the second its own.
        Event event = new Event(json("{\"Id\":9,\"StartDateUTC\":\"2030-03-05T12:00:00\",\"EndDateUTC\":\"2030-03-05T13:30:00\","
                + "\"RSVPLink\":\"https://e/all\",\"Recurrence\":{\"RecurrenceType\":1,\"RecurrenceDateInfo\":["
                + "{\"StartDateUTC\":\"2030-03-05T12:00:00\",\"RSVPLink\":\"\"},"
                + "{\"StartDateUTC\":\"2030-03-07T12:00:00\",\"RSVPLink\":\"https://e/7\"}]}}"));
        Date occurrence = utc("2030-03-07T12:00");

        assertTrue(event.hasOccurrenceOnDate(localDay("2030-03-07", 8), true));
        assertFalse(event.hasOccurrenceOnDate(localDay("2030-03-06", 8), true));
        // The occurrence on the tapped local day is picked, and its end keeps the event's length:
        // 12:00 plus 1:30 gives 13:30 UTC.
        assertEquals(occurrence, event.startDateForSpecificDate(localDay("2030-03-07", 8)));
        assertEquals(utc("2030-03-07T13:30"), event.endDateForSpecificDate(localDay("2030-03-07", 8)));
        assertEquals("https://e/7", event.rsvpLinkForDate(occurrence));
        // An empty occurrence link falls back to the event's own RSVPLink.
        assertEquals("https://e/all", event.rsvpLinkForDate(utc("2030-03-05T12:00")));
    }

    @Test
    public void multiDayEventCoversEachOfItsDays() {
        // Starts 12:00 UTC on the 10th and ends 11:00 UTC on the 12th, covering three local days
        // in most zones.
        Event event = new Event(json("{\"Id\":10,\"StartDateUTC\":\"2030-03-10T12:00:00\",\"EndDateUTC\":\"2030-03-12T11:00:00\"}"));

        assertTrue(event.isMultiDay());
        // Late and early hours show that start and end days are judged by calendar day, not by
        // time of day.
        assertTrue(event.isStartDay(localDay("2030-03-10", 20)));
        assertFalse(event.isStartDay(localDay("2030-03-11", 20)));
        assertTrue(event.isEndDay(localDay("2030-03-12", 1)));
        // On a middle day the whole event's start and end come back; a day after the end gives
        // null.
        assertEquals(event.startDate, event.startDateForSpecificDate(localDay("2030-03-11", 9)));
        assertEquals(event.endDate, event.endDateForSpecificDate(localDay("2030-03-11", 9)));
        assertNull(event.startDateForSpecificDate(localDay("2030-03-13", 9)));
    }
}
