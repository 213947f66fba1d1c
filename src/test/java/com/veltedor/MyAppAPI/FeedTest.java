package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.EventsManager;
import com.veltedor.MyAppAPI.Managers.NewsEventsManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Models.Notification;
import com.veltedor.MyAppAPI.Models.RecurrenceDateInfo;
import com.veltedor.MyAppAPI.Services.PushNotificationService;
import com.veltedor.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The events feed and my events, the news feed and the recent notifications. */
public class FeedTest extends ServerTestBase {
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    /**
     * From inside yesterday's walk (106, 14:00-15:00 UTC) to inside event 101 (day 2, 15:00 UTC);
     * in a zone ahead of UTC, so a date sent or read as local time moves the edges.
     */
    @Test
    public void eventsFeedHoldsTheEventsAndOccurrencesOverlappingTheRange() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            login("alex.morgan@company.example", "Harbor#2024", 1);
            long today = System.currentTimeMillis() / DAY * DAY;
            final Answer<List<Event>> answer = new Answer<>();
            EventsManager.getFeed(new Date(today - DAY + 14 * HOUR + 1800_000), new Date(today + 2 * DAY + 15 * HOUR + 1800_000), null,
                    new ApiServiceCollectionCallback<Event>() {
                        public void result(List<Event> list, ApiServiceErrorInfo error) { answer.set(list, error); }
                    });
            answer.await();

            Map<Integer, Event> events = new HashMap<>();
            for (Event event : answer.result) events.put(event.id, event);
            assertTrue(events.containsKey(101));
            assertFalse(events.containsKey(102) || events.containsKey(105) || events.containsKey(107));
            List<RecurrenceDateInfo> walks = events.get(106).recurrenceInfo.dateInfo;
            assertEquals(2, walks.size());
            for (int i = 0; i < 2; i++) {
                long walkStart = today + (2 * i - 1) * DAY + 14 * HOUR;
                assertEquals(new Date(walkStart), walks.get(i).startDate);
                assertEquals(new Date(walkStart + HOUR), walks.get(i).endDate);
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void myEventIsAddedAndRemoved() {
        login("alex.morgan@company.example", "Harbor#2024", 1);
        Member member = loadMember().result;
        Event event = new Event();
        event.id = 102;

        assertNull(myEvent(event, true).error);
        assertTrue(member.isUserEvent(event));
        assertEquals("[101,103,102]", myEvents().toString());

        assertNull(myEvent(event, false).error);
        assertFalse(member.isUserEvent(event));
        assertEquals("[101,103]", myEvents().toString());
    }

    private static Answer<Event> myEvent(Event event, boolean add) {
        final Answer<Event> answer = new Answer<>();
        ApiServiceCallback<Event> callback = new ApiServiceCallback<Event>() {
            public void result(Event result, ApiServiceErrorInfo error) { answer.set(result, error); }
        };
        if (add) EventsManager.addToUserEvents(RuntimeEnvironment.getApplication(), event, false, callback);
        else EventsManager.removeFromUserEvents(RuntimeEnvironment.getApplication(), event, false, callback);
        return answer.await();
    }

    private JsonArray myEvents() {
        return server.member(1).getAsJsonArray("Memberships").get(0).getAsJsonObject().getAsJsonArray("MyEvents");
    }

    /** Page 0, then the next page: each result is the whole list so far. */
    @Test
    public void newsFeedPagesAddUp() {
        login("alex.morgan@company.example", "Harbor#2024", 1);
        assertEquals(10, newsPage(0).size());

        List<Integer> ids = new ArrayList<>();
        for (NewsEvent item : newsPage(-1)) ids.add(item.id);
        assertEquals(Arrays.asList(1, 101, 3, 4, 5, 6, 7, 8, 9, 103, 11, 12, 13, 14, 15), ids);
    }

    private static List<NewsEvent> newsPage(int page) {
        final Answer<List<NewsEvent>> answer = new Answer<>();
        NewsEventsManager.getFeed(page, null, new ApiServiceCollectionCallback<NewsEvent>() {
            public void result(List<NewsEvent> list, ApiServiceErrorInfo error) { answer.set(list, error); }
        });
        return answer.await().result;
    }

    @Test
    public void recentNotificationsLeaveOutExpiredAndScheduled() {
        login("jamie.lee@company.example", "Lee-Secret9", 0);
        final Answer<List<Notification>> answer = new Answer<>();
        PushNotificationService.getRecentNotifications(10, false, new ApiServiceCollectionCallback<Notification>() {
            public void result(List<Notification> list, ApiServiceErrorInfo error) { answer.set(list, error); }
        });
        answer.await();

        assertEquals(3, answer.result.size());
        assertEquals("Networking Breakfast this week - RSVP today!", answer.result.get(0).message);
        assertEquals(3, answer.result.get(2).id);
    }
}
