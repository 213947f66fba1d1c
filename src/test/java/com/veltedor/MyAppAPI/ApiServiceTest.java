/*
 * Integration tests of ApiService against a test server from ServerTestBase, which also supplies
 * login, await, the Answer holder and the server's request log. Each test drives a manager call,
 * then checks the callback's answer and which requests reached the server: a token refresh
 * followed by a retry, a 404 passed on without refresh, a non-JSON 200 reported as an error, no
 * request at all without network, and date ranges that stay in UTC under a zone ahead of it.
 */
package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.AlbumManager;
import com.veltedor.MyAppAPI.Managers.EventsManager;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Event;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.RecurrenceDateInfo;
import com.veltedor.ServerTestBase;
import com.veltedor.apiserver.ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What ApiService does around a request: token refresh and retry, error answers, no network, UTC dates on the wire. */
public class ApiServiceTest extends ServerTestBase {
    /**
     * DAY is computed from the long HOUR, so it stays long.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() {
        // The token from login is kept to compare with the cached one after the retry.
        String oldToken = login("jamie.lee@company.example", "Lee-Secret9", 0).accessToken;
        // Makes the server reject the current access token, so the next request has to go through
        // the refresh.
        server.expireAccessTokens();

        Answer<Member> answer = loadMember();

        assertNull(answer.error);
        assertEquals("Jamie", answer.result.firstName);
        assertNotEquals(oldToken, LocalCacheManager.getAccessToken());
        // The first members request must precede the last token request and another members
        // request must follow it, which shows the call was retried with the new token.
        List<String> log = server.requestLog();
        int refresh = log.lastIndexOf("POST /api/token");
        assertTrue(log.indexOf("GET /api/members/2") < refresh);
        assertTrue(log.lastIndexOf("GET /api/members/2") > refresh);
    }

    @Test
    public void notFoundIsAnErrorWithoutTokenRefresh() {
        login("alex.morgan@company.example", "Harbor#2024", 1);

        final Answer<Album> answer = new Answer<>();
        AlbumManager.getAlbumDetails(999, new ApiServiceCallback<Album>() {
            public void result(Album album, ApiServiceErrorInfo error) { answer.set(album, error); }
        });
        answer.await();

        assertNull(answer.result);
        assertEquals(404, answer.error.responseCode);
        assertEquals("No album has this id.", answer.error.errorMessage);
        // The only token request is the login's own, so a 404 does not trigger a refresh.
        assertEquals(1, Collections.frequency(server.requestLog(), "POST /api/token"));
    }

    /** A sign-in page of the network in front of the backend answers 200 with HTML. */
    @Test
    public void aSuccessWhoseBodyIsNotJsonIsAnError() throws IOException {
        // The regular server is stopped to free its port, so this plain HTTP server answers on the
        // same address.
        server.stop();
        HttpServer page = HttpServer.create(new InetSocketAddress(ApiServer.DEFAULT_PORT), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Sign in to the network.</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            Answer<Member> answer = loadMember();
            assertNull(answer.result);
            // The HTTP status was 200, yet the error carries code 0 because the body could not be
            // parsed as JSON.
            assertEquals(0, answer.error.responseCode);
        } finally {
            // Stopped in finally so a failing assertion does not leave the port taken for later
            // tests.
            page.stop(0);
        }
    }

    @Test
    public void withoutNetworkTheRequestFailsAtOnceAndNoNetworkIsBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the shadowed connectivity service report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final boolean[] broadcast = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcast[0] = true; }
        }, new IntentFilter("NO_NETWORK"));

        final Answer<List<Organization>> answer = new Answer<>();
        OrganizationManager.getOrganizations(new ApiServiceCollectionCallback<Organization>() {
            public void result(List<Organization> list, ApiServiceErrorInfo error) { answer.set(list, error); }
        });

        // done is checked without await, so the failure must be delivered synchronously within the
        // call.
        assertTrue(answer.done);
        assertNull(answer.result);
        assertEquals("There was a problem. Please check your network connection.", answer.error.errorMessage);
        // The broadcast may arrive later, so it is awaited; the empty log shows nothing was sent.
        await(() -> broadcast[0]);
        assertTrue(server.requestLog().isEmpty());
    }

    /**
     * From inside yesterday's walk (106, 14:00-15:00 UTC) to inside event 101 (day 2, 15:00 UTC);
     * in a zone ahead of UTC, so a date sent or read as local time moves the edges.
     */
    @Test
    public void eventsFeedHoldsTheEventsAndOccurrencesOverlappingTheRange() {
        // The default zone is saved and restored in finally, so other tests keep the runner's
        // zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            login("alex.morgan@company.example", "Harbor#2024", 1);
            // Integer division truncates to whole days, giving midnight UTC of the current day;
            // for example 1.5 days after the epoch becomes exactly 1 day.
            long today = System.currentTimeMillis() / DAY * DAY;
            final Answer<List<Event>> answer = new Answer<>();
            // The range runs from 14:30 UTC yesterday to 15:30 UTC two days ahead, half an hour
            // inside each edge event.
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
            // i = 0 gives yesterday at 14:00 UTC and i = 1 tomorrow at 14:00 UTC; comparing exact
            // instants means any shift by the zone's offset fails.
            for (int i = 0; i < 2; i++) {
                long walkStart = today + (2 * i - 1) * DAY + 14 * HOUR;
                assertEquals(new Date(walkStart), walks.get(i).startDate);
                assertEquals(new Date(walkStart + HOUR), walks.get(i).endDate);
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
