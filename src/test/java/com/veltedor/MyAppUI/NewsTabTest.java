/*
 * Robolectric tests for the News tab of the main tab activity, run against a test server whose
 * JSON data a test can change before or after signing in. openFeed signs in and waits for the
 * first rows. After that, the helpers read rows through the list's adapter, tap them, and return
 * whatever fragment the tap placed under the "detailFragment" tag. A change to server data made
 * before openFeed shapes the first load. A change made after it reaches only later requests, such
 * as the next page or a refresh. Each step that starts loading is followed by settle or await
 * before its result is read.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Models.NewsEvent;
import com.veltedor.MyAppAPI.Utilities.DateAgo;
import com.veltedor.MyAppUI.Events.EventDetailFragment;
import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.News.NewsDetailFragment;
import com.veltedor.MyAppUI.News.NewsFacebookView;
import com.veltedor.MyAppUI.News.NewsInstagramView;
import com.veltedor.MyAppUI.News.NewsTwitterView;
import com.veltedor.MyAppUI.News.NewsView;
import com.veltedor.MyAppUI.News.NotificationsFragment;
import com.veltedor.MyAppUI.Photos.PhotosFragment;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

public class NewsTabTest extends UiTestBase {

    /**
     * Set by openFeed, or assigned directly by the tests that check failed or empty loads.
     */
    private MainTabBarActivity tabs;
    /**
     * Assigned only in openFeed, so every helper that reads rows needs openFeed to have run first.
     */
    private ListView feed;

    /** Jamie (categories 1 and 3, sees social posts) on the News tab once the first page is in. */
    private void openFeed() {
        tabs = mainTabs("jamie.lee@company.example", "Lee-Secret9");
        feed = tabs.findViewById(R.id.newsListView);
        // At least one row means the first page has arrived, so counts and titles read after this
        // come from that page.
        await(() -> feed.getCount() > 0);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh view for the position. The result is
        // the view class the adapter picks for that item, whatever the list currently has on
        // screen.
        return feed.getAdapter().getView(position, null, feed);
    }

    private String title(int position) {
        return ((NewsEvent) feed.getItemAtPosition(position)).title;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the detail then shown over the feed, if any. */
    private Fragment tap(int position) {
        // The position is also passed as the row id. settle lets the click's fragment transaction
        // or activity start happen before the lookup. A row that starts an activity adds no detail
        // fragment, so the lookup returns null.
        feed.performItemClick(row(position), position, position);
        settle();
        return tabs.getSupportFragmentManager().findFragmentByTag("detailFragment");
    }

    private String message() {
        TextView message = tabs.findViewById(R.id.messageTextView);
        // Returns null while the message view is hidden, so tests can assert with assertNull that
        // no message shows.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    private static String utc(int days, int hour) {
        // Today's UTC date moved by days, at hour:00. ":00" is appended because
        // LocalDateTime.toString omits zero seconds. For example, utc(2, 15) gives the date two
        // days ahead followed by "T15:00:00".
        return LocalDateTime.now(ZoneOffset.UTC).toLocalDate().plusDays(days).atTime(hour, 0).toString() + ":00";
    }

    private static JsonObject news(int id, String title) {
        // A minimal published news item with a post date five minutes ago. withNano(0) keeps
        // fractions of a second out of the string.
        JsonObject item = new JsonObject();
        item.addProperty("Id", id);
        item.addProperty("OrganizationId", 1);
        item.addProperty("NewsFeedType", 0);
        item.addProperty("IsPublished", true);
        item.addProperty("PostDateUTC", LocalDateTime.now(ZoneOffset.UTC).minusMinutes(5).withNano(0).toString());
        item.addProperty("Title", title);
        return item;
    }

    @Test
    public void firstPageShowsEachTypeInItsRowAndHidesOtherCategories() {
        openFeed();
        // The first load asks for page 0 with ten items per page.
        assertTrue(server.requestLog().contains("GET /api/organizations/1/news?page=0&pageSize=10"));
        // Ten items came; "Workshop series returns" and the workshop event are for category 2 only.
        assertEquals(8, feed.getCount());
        String[] titles = {"Welcome to the new member app", "Networking Breakfast", "Harbor City Business Chamber", "@harborcitychamber",
                "harborcitychamber", "Photos from the Spring Gala", "Annual report published", "Volunteers needed"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], title(i));

        assertTrue(row(0) instanceof NewsView);
        assertEquals("News, events, photos and the member directory now live in one app. Tell us what you think.", text(row(0), R.id.descriptionTextView));
        View event = row(1);
        assertTrue(event instanceof NewsView);
        // The expected start is parsed as UTC, and DateFormat formats it in the default time zone,
        // the same way the row does. This keeps the assertion independent of the zone the tests
        // run in.
        Date start = Date.from(LocalDateTime.parse(utc(2, 15)).toInstant(ZoneOffset.UTC));
        // An event row's description is its start time in "h:mma" form, a space, then its
        // location.
        assertEquals(DateFormat.format("h:mma", start) + " Chamber Office", text(event, R.id.descriptionTextView));
        assertEquals(DateFormat.format("d", start).toString(), text(event, R.id.dayTextView));
        // Rows 2 to 4 are social posts, and each is built with its own view class.
        assertTrue(row(2) instanceof NewsFacebookView);
        assertTrue(row(3) instanceof NewsTwitterView);
        assertTrue(row(4) instanceof NewsInstagramView);
        assertEquals("Saturday market day on Harbor Street.", text(row(4), R.id.descriptionTextView));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPage() {
        openFeed();
        settle();
        assertFalse(server.requestLog().contains("GET /api/organizations/1/news?page=1&pageSize=10"));
        // Scrolls 100 pixels at a time, settling after each step, for at most 100 steps. The loop
        // stops as soon as the count leaves 8, the number of rows the first page showed.
        for (int i = 0; i < 100 && feed.getCount() == 8; i++) {
            feed.scrollListBy(100);
            settle();
        }
        assertTrue(server.requestLog().contains("GET /api/organizations/1/news?page=1&pageSize=10"));
        // 13 rows means five rows from page 1 are added after the first eight.
        assertEquals(13, feed.getCount());
        assertEquals("Board election results", title(8));
        assertEquals("Chamber joins regional alliance", title(12));
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsShown() {
        openFeed();
        settle();
        // With the "News" data removed after the first page, the next page request fails. The loop
        // stops once that request appears in the log.
        server.data().remove("News");
        for (int i = 0; i < 100 && !server.requestLog().contains("GET /api/organizations/1/news?page=1&pageSize=10"); i++) {
            feed.scrollListBy(100);
            settle();
        }
        settle();
        // A failing later page leaves no message and keeps the list visible with its eight rows.
        // When the first load fails instead, the no-news message shows.
        assertNull(message());
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(8, feed.getCount());
    }

    /** Pulls the feed down as a user does: the spinner shows and the refresh listener runs. */
    private static SwipeRefreshLayout pullToRefresh(MainTabBarActivity tabs) throws Exception {
        SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipeRefreshLayout);
        // Reads the layout's private refresh listener by reflection so it can be called by hand
        // right after the spinner is shown. This depends on the support library keeping that field
        // name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private static long notificationLists(MainTabBarActivity tabs) {
        // Counts the NotificationsFragment instances currently held by the activity's fragment
        // manager.
        return tabs.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NotificationsFragment).count();
    }

    @Test
    public void theListATappedNotificationOpensIsNotOpenedAgainByARefresh() throws Exception {
        openFeed();
        // Opening the app through the push click action leads on to a main tab activity that shows
        // the notifications list.
        LoggedOutActivity opened = launchFor(LoggedOutActivity.class, new Intent("push_notification_click_action"));
        MainTabBarActivity tapped = next(opened, MainTabBarActivity.class);
        await(() -> notificationLists(tapped) == 1);

        // Snapshot of the notifications requests so far. The refresh must make at least one more
        // request before the list count is checked.
        long fetches = server.requestLog().stream().filter(line -> line.contains("/notifications?")).count();
        pullToRefresh(tapped);
        await(() -> server.requestLog().stream().filter(line -> line.contains("/notifications?")).count() > fetches);
        settle();
        // The refresh reloads the notifications but must not add a second list fragment.
        assertEquals(1, notificationLists(tapped));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        openFeed();
        // Added after the first load, so only the refresh can show it. The count then grows from 8
        // to 9.
        server.data().getAsJsonArray("News").add(news(30, "Harbor festival announced"));
        SwipeRefreshLayout swipe = pullToRefresh(tabs);
        await(() -> "Harbor festival announced".equals(title(0)));
        assertEquals(9, feed.getCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aSocialRowOpensItsPage() {
        openFeed();
        String[] pages = {"http://www.facebook.com/120000000000001_340000000000002",
                "https://twitter.com/harborcitychamber/status/1100000000000000004", "http://instagram.com/p/Bx7aQ2LhG5e/"};
        for (int i = 0; i < pages.length; i++) {
            // Social rows open no detail fragment. Instead they start an activity for the post's
            // page, and the test checks that page's address.
            assertNull(tap(2 + i));
            assertEquals(pages[i], shadowOf(tabs).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aNewsRowOpensItsDetailAndBackClosesIt() {
        openFeed();
        Fragment detail = tap(0);
        assertTrue(detail instanceof NewsDetailFragment);
        View view = detail.getView();
        assertEquals("Welcome to the new member app", text(view, R.id.titleTextView));
        assertEquals("News, events, photos and the member directory now live in one app. Tell us what you think.", text(view, R.id.descriptionTextView));
        // The expected text comes from the same DateAgo call on the item's post date, so it holds
        // at any run time.
        assertEquals(DateAgo.timeAgoSimple(((NewsEvent) feed.getItemAtPosition(0)).postedDate), text(view, R.id.timePostedTextView));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageView).getVisibility());

        tabs.onBackPressed();
        settle();
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("detailFragment"));
    }

    @Test
    public void theAlbumButtonShowsOnlyForAViewableAlbumAndOpensItInPhotos() {
        // The annual report gets the workshop album, which is for category 2 only.
        for (com.google.gson.JsonElement item : server.data().getAsJsonArray("News")) {
            if (item.getAsJsonObject().get("Id").getAsInt() == 7) item.getAsJsonObject().addProperty("AlbumId", 3);
        }
        openFeed();
        View report = tap(6).getView();
        settle();
        // The report's album is for a category this member lacks, so the button stays hidden.
        assertEquals(View.GONE, report.findViewById(R.id.albumButton).getVisibility());
        tabs.onBackPressed();
        settle();

        // The gala row is at position 5. Its album button appears only after a later check, hence
        // the wait.
        View gala = tap(5).getView();
        await(() -> gala.findViewById(R.id.albumButton).getVisibility() == View.VISIBLE);
        gala.findViewById(R.id.albumButton).performClick();
        settle();
        // The album button switches the bottom navigation to Photos and passes album id 2 to
        // PhotosFragment.
        assertEquals(R.id.navigation_photos, ((BottomNavigationView) tabs.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(2, ((PhotosFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.content)).initialAlbumId);
        await(() -> find(tabs, TextView.class, "Spring Gala") != null);
    }

    @Test
    public void thePdfButtonOpensTheDocument() {
        openFeed();
        View report = tap(6).getView();
        report.findViewById(R.id.pdfButton).performClick();
        // The PDF button opens the document address wrapped in an online document viewer address.
        assertEquals("https://docs.google.com/gview?url=https://harborcity.example.org/docs/annual-report.pdf",
                shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOpensTheShareChooser() {
        openFeed();
        tap(0).getView().findViewById(R.id.newsShareButton).performClick();
        // Share opens a chooser dialog titled "Share to...".
        assertNotNull(awaitDialog("Share to..."));
    }

    @Test
    public void anEventRowOpensTheEventDetail() {
        openFeed();
        Fragment detail = tap(1);
        assertTrue(detail instanceof EventDetailFragment);
        assertEquals("Networking Breakfast", text(detail.getView(), R.id.titleTextView));
        // The location text can span several lines, so only its first line is compared.
        assertEquals("Chamber Office", text(detail.getView(), R.id.locationTextView).split("\n")[0]);
        tabs.onBackPressed();
        settle();
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("detailFragment"));
    }

    private MenuItem bell() {
        // A one-element array acts as an out parameter for the recursive search. If several views
        // match, the last one visited wins.
        ActionMenuItemView[] found = new ActionMenuItemView[1];
        findBell(tabs.getWindow().getDecorView(), found);
        return found[0] == null ? null : found[0].getItemData();
    }

    private static void findBell(View view, ActionMenuItemView[] found) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.menu_notifications_item) found[0] = (ActionMenuItemView) view;
        // Depth-first walk over the view tree. The instanceof test in the loop condition stops the
        // recursion at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) findBell(((ViewGroup) view).getChildAt(i), found);
    }

    private int icon() {
        // Robolectric's drawable shadow reports the resource id the bell's current icon was
        // created from.
        return shadowOf(bell().getIcon()).getCreatedFromResId();
    }

    @Test
    public void theBellShowsAStarUntilTheNotificationsAreListed() {
        openFeed();
        // Once the notifications have loaded, the bell shows the icon with a star.
        await(() -> bell() != null && icon() == R.drawable.bell_with_star);

        shadowOf(tabs).clickMenuItem(R.id.menu_notifications_item);
        settle();
        // Listing the notifications switches the bell back to the plain icon.
        assertEquals(R.drawable.bell, icon());
        Fragment list = null;
        // If several NotificationsFragment instances exist, the last one in the manager's list is
        // used.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) if (fragment instanceof NotificationsFragment) list = fragment;
        ListView listView = list.getView().findViewById(R.id.listView);
        // Sent by now and not expired, newest first.
        assertEquals(3, listView.getCount());
        assertEquals("Networking Breakfast this week - RSVP today!", text(listView.getAdapter().getView(0, null, listView), R.id.messageTextView));
        assertEquals("Welcome to the Harbor City Business Chamber app.", text(listView.getAdapter().getView(2, null, listView), R.id.messageTextView));
    }

    @Test
    public void aFailedLoadShowsTheNoNewsMessage() {
        // Without "News" data the first load fails. The no-news message shows and the list becomes
        // invisible.
        server.data().remove("News");
        tabs = mainTabs("jamie.lee@company.example", "Lee-Secret9");
        await(() -> server.requestLog().stream().anyMatch(line -> line.contains("/news?")));
        await(() -> "There are no news items yet.".equals(message()));
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.newsListView).getVisibility());
    }

    @Test
    public void anEmptyFeedShowsTheNoNewsMessage() {
        // An empty array gives a successful load with no items. The loading message shows first
        // and is replaced by the no-news message.
        server.data().add("News", new JsonArray());
        tabs = mainTabs("jamie.lee@company.example", "Lee-Secret9");
        assertEquals("Loading news…", message());
        await(() -> "There are no news items yet.".equals(message()));
    }
}
