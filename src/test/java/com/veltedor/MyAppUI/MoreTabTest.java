/*
 * Robolectric tests for the More tab and the screens its rows and buttons open: organization info
 * with its geocoded map, sponsors, locations, link rows, account switching, log out, the bundled
 * pages, feedback, help overlays and behaviour once the server stops. Each test reaches the tab
 * through moreTab, which waits for the expected row count. It then opens rows with open and
 * inspects the fragment placed over the list. Geocoder lookups go to SharedGeocoderShadow, whose
 * queries list records each address looked up. Usage records on the fake server are checked with
 * statistic, which waits until a matching record arrives.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppUI.Locations.LocationsFragment;
import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.More.OrgInfoFragment;
import com.veltedor.MyAppUI.Profile.ProfileFragment;
import com.veltedor.MyAppUI.Settings.SettingsFragment;
import com.veltedor.MyAppUI.Sponsors.SponsorsFragment;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.util.List;

/**
 * Robolectric routes Geocoder calls in this class to SharedGeocoderShadow.
 */
@Config(shadows = SharedGeocoderShadow.class)
public class MoreTabTest extends MoreTabBase {
    private static final String JAMIE = "jamie.lee@company.example";
    private static final String JAMIE_PASSWORD = "Lee-Secret9";

    @Before
    public void noGeocoderAnswer() {
        // The shadow's queries and answer are static state, so they are cleared before each test.
        // Tests that need coordinates set them with answer.
        SharedGeocoderShadow.reset();
    }

    private static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a lone ACTION_UP at (1, 1). The phone and welcome rows act on the touch release,
        // so no ACTION_DOWN is needed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Intent started(MainTabBarActivity tabs, String action) {
        // Takes the next started activity off the shadow's queue and fails unless its action
        // matches.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static GoogleMap map(Fragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        await(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void listOffersInfoProfileSettingsSponsorsLocationsAndTheMembersLinks() {
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        // Seven rows: five fixed screens followed by two link rows from the member's links.
        assertEquals(List.of("Organization Info", "My Profile", "Settings", "Sponsors and Partners", "Locations", "Member Handbook", "Volunteer Board"),
                rows(moreList(tabs)));

        Class<?>[] screens = {OrgInfoFragment.class, ProfileFragment.class, SettingsFragment.class, SponsorsFragment.class, LocationsFragment.class};
        // The first five rows open their fragments in this order. Back plus
        // executePendingTransactions returns to the list before the next row is read.
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i], open(tabs, rows(moreList(tabs)).get(i)).getClass());
            settle();
            tabs.onBackPressed();
            tabs.getSupportFragmentManager().executePendingTransactions();
        }

        open(tabs, "Volunteer Board");
        // A link row opens its URL with a view intent. It also records a statistic whose
        // MetaStrings pair the key LinkId with the link's id.
        assertEquals("https://harborcity.example.org/volunteer", started(tabs, Intent.ACTION_VIEW).getDataString());
        assertEquals("[\"LinkId\",\"3\"]", statistic(6, 6).get("MetaStrings").toString());
    }

    @Test
    public void withoutTheSponsorFlagThereIsNoSponsorsRow() {
        // An account whose organization lacks the sponsor flag gets five rows: no sponsors row,
        // and its own single link.
        MainTabBarActivity tabs = moreTab("sam.rivera@company.example", "Regatta-55", 5);
        assertEquals(List.of("Organization Info", "My Profile", "Settings", "Locations", "Race Calendar"), rows(moreList(tabs)));
    }

    @Test
    public void organizationInfoShowsDetailsAndMapAndOpensPhoneWebsiteDirectionsAndWelcome() {
        SharedGeocoderShadow.answer(37.8044, -122.2712);
        // The geocoder is given coordinates and location permission is granted, so the map should
        // show with my-location enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        OrgInfoFragment info = open(tabs, "Organization Info");
        View view = info.getView();
        // The name text is filled only after the organization loads, so a non-empty name marks the
        // screen as ready.
        await(() -> text(view, R.id.nameTextView).length() > 0);
        settle();

        assertEquals("Harbor City Business Chamber", text(view, R.id.nameTextView));
        assertTrue(text(view, R.id.descriptionTextView).startsWith("Since 1952 the Harbor City Business Chamber"));
        assertEquals("120 Harbor Street\nHarbor City CA 94000", text(view, R.id.addressTextView));
        assertEquals("555-0100", text(view, R.id.phoneNumberTextView));
        assertEquals("https://harborcity.example.org", text(view, R.id.orgWebsiteButton));
        // Days and times are parallel columns of lines, each line ending in a newline.
        assertEquals("Monday - Friday\nSaturday\n", text(view, R.id.daysTextView));
        assertEquals("9:00 AM - 5:00 PM\n10:00 AM - 2:00 PM\n", text(view, R.id.timesTextView));
        assertEquals(View.VISIBLE, view.findViewById(R.id.orgLogoImageView).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.orgImageView).getVisibility());

        // The geocoder is asked exactly once, with the address lines joined by a comma instead of
        // the newline used for display.
        assertEquals(List.of("120 Harbor Street, Harbor City CA 94000"), SharedGeocoderShadow.queries);
        GoogleMap map = map(info);
        assertTrue(map.isMyLocationEnabled());
        // The camera centers on the geocoder's answer within 1e-9, and the marker is titled with
        // the main location's name.
        assertEquals(37.8044, map.getCameraTarget().latitude, 1e-9);
        assertEquals(-122.2712, map.getCameraTarget().longitude, 1e-9);
        assertEquals("Chamber Office", map.getMarkers().get(0).getTitle());
        assertEquals(View.VISIBLE, view.findViewById(R.id.mapConstraintLayout).getVisibility());

        // The phone row responds to touch rather than to a click, hence touchUp.
        touchUp(view.findViewById(R.id.phoneLayout));
        assertEquals("tel:555-0100", started(tabs, Intent.ACTION_DIAL).getDataString());
        view.findViewById(R.id.orgWebsiteButton).performClick();
        assertEquals("https://harborcity.example.org", started(tabs, Intent.ACTION_VIEW).getDataString());
        view.findViewById(R.id.getDirectionsButton).performClick();
        // The directions link encodes the displayed address, with its newline as %0A.
        assertEquals("http://maps.google.co.in/maps?q=120%20Harbor%20Street%0AHarbor%20City%20CA%2094000", started(tabs, Intent.ACTION_VIEW).getDataString());
        touchUp(view.findViewById(R.id.welcomeLayout));
        // Touching the welcome row opens the welcome screen again for the same organization.
        assertEquals("Harbor City Business Chamber", text(next(tabs, WelcomeOrganizationActivity.class).getWindow().getDecorView(), R.id.nameTextView));

        // Each tap above leaves a statistic of action type 5 with its own MetaInt. Only the
        // MetaInt 3 record is checked for its LocationId pair.
        statistic(5, 4);
        statistic(5, 2);
        assertEquals("[\"LocationId\",\"1\"]", statistic(5, 3).get("MetaStrings").toString());
        statistic(5, 1);
    }

    @Test
    public void organizationInfoWithoutAMainLocationSaysLocationNotAvailable() {
        JsonObject organization = server.data().getAsJsonArray("Organizations").get(0).getAsJsonObject();
        // Clearing IsMainLocation on every location leaves the organization with no main location.
        for (JsonElement location : organization.getAsJsonArray("Locations")) location.getAsJsonObject().addProperty("IsMainLocation", false);
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        View view = open(tabs, "Organization Info").getView();
        await(() -> text(view, R.id.nameTextView).length() > 0);
        settle();
        assertEquals("Location not available", text(view, R.id.addressTextView));
        assertEquals(View.GONE, view.findViewById(R.id.mapConstraintLayout).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.getDirectionsButton).getVisibility());
        // Without a main location there is no address, so the geocoder is never asked.
        assertTrue(SharedGeocoderShadow.queries.isEmpty());
    }

    @Test
    public void anAddressTheGeocoderCannotFindHidesTheMapAlsoAfterTheLocationPermissionIsDenied() {
        // No coordinates are given and location permission is not granted, so the screen asks for
        // it.
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        Fragment info = open(tabs, "Organization Info");
        View view = info.getView();
        // Waits for both the permission request and the first geocoder lookup before checking the
        // layout.
        await(() -> shadowOf(tabs).getLastRequestedPermission() != null && SharedGeocoderShadow.queries.size() == 1);
        settle();
        // The address text still shows, while the map stays gone and the directions button is
        // invisible.
        assertEquals(View.GONE, view.findViewById(R.id.mapConstraintLayout).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.getDirectionsButton).getVisibility());
        assertEquals("120 Harbor Street\nHarbor City CA 94000", text(view, R.id.addressTextView));

        int requestCode = shadowOf(tabs).getLastRequestedPermission().requestCode;
        // Answers the request with -1, PERMISSION_DENIED, using the request code the screen asked
        // with.
        tabs.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        // The denial makes the screen look up the address a second time.
        await(() -> SharedGeocoderShadow.queries.size() == 2);
        settle();
        assertEquals(View.GONE, view.findViewById(R.id.mapConstraintLayout).getVisibility());
        // map() still reaches the GoogleMap although its layout is hidden, and my-location stays
        // off after the denial.
        assertFalse(map(info).isMyLocationEnabled());
    }

    @Test
    public void sponsorsListTheirCategoriesAndCountASponsorAndItsLink() {
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        View view = open(tabs, "Sponsors and Partners").getView();
        ListView list = view.findViewById(R.id.listView);
        // There are five adapter items. Category headers are plain strings at positions 0 and 3,
        // and sponsor rows fill the other positions.
        await(() -> list.getAdapter().getCount() == 5);
        assertEquals("Gold Sponsors", list.getItemAtPosition(0));
        assertEquals("Community Partners", list.getItemAtPosition(3));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Pier 9 Logistics", text(row, R.id.nameTextView));
        // A collapsed sponsor row hides its website button.
        assertEquals(View.GONE, row.findViewById(R.id.websiteButton).getVisibility());

        // Tapping the sponsor records a statistic with empty MetaStrings and expands the row. The
        // row is fetched again to see the expanded state.
        list.performItemClick(row, 2, 2);
        assertEquals("[]", statistic(7, 2).get("MetaStrings").toString());
        row = list.getAdapter().getView(2, null, list);
        assertEquals("Freight and storage on the waterfront.", text(row, R.id.descriptionTextView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.websiteButton).getVisibility());
        row.findViewById(R.id.websiteButton).performClick();
        assertEquals("https://pier9.example.org", started(tabs, Intent.ACTION_VIEW).getDataString());
        // Opening the website records a second statistic with the same MetaInt.
        statistic(8, 2);
    }

    @Test
    public void locationsAreSortedByNameAndOpenTheirDetails() {
        SharedGeocoderShadow.answer(37.799, -122.265);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JsonObject organization = server.data().getAsJsonArray("Organizations").get(0).getAsJsonObject();
        // Renaming the first location to Town Office makes it sort after Riverside Hall, so the
        // order shows sorting by name rather than server order.
        organization.getAsJsonArray("Locations").get(0).getAsJsonObject().addProperty("Name", "Town Office");
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        ListView list = open(tabs, "Locations").getView().findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Riverside Hall", text(list.getAdapter().getView(0, null, list), R.id.textView));
        assertEquals("Town Office", text(list.getAdapter().getView(1, null, list), R.id.textView));

        // The tap target is the row's frameLayout, not a list item click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.frameLayout).performClick();
        tabs.getSupportFragmentManager().executePendingTransactions();
        Fragment details = tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder);
        View view = details.getView();
        assertEquals("Riverside Hall", text(view, R.id.nameTextView));
        assertEquals("45 Riverside Drive, Harbor City CA 94002", text(view, R.id.addressTextView));
        assertEquals("Main hall, entrance on Mill Lane", text(view, R.id.descriptionTextView));
        assertEquals("555-0140", text(view, R.id.phoneNumberTextView));
        // Days text ends in a newline, like the organization screen's days column.
        assertEquals("Event days\n", text(view, R.id.daysTextView));
        GoogleMap map = map(details);
        // The camera target is set only once geocoding finishes, so the test waits for it.
        await(() -> map.getCameraTarget() != null);
        assertEquals(37.799, map.getCameraTarget().latitude, 1e-9);
        assertEquals("Riverside Hall", map.getMarkers().get(0).getTitle());
        // The bad-location note stays INVISIBLE when the geocoder finds the address.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.badLocationTextView).getVisibility());

        touchUp(view.findViewById(R.id.phoneLayout));
        assertEquals("tel:555-0140", started(tabs, Intent.ACTION_DIAL).getDataString());
        view.findViewById(R.id.getDirectionsButton).performClick();
        // Unlike the organization screen's link, this directions link encodes the comma-separated
        // address.
        assertEquals("http://maps.google.co.in/maps?q=45%20Riverside%20Drive%2C%20Harbor%20City%20CA%2094002", started(tabs, Intent.ACTION_VIEW).getDataString());
        assertEquals("[\"LocationId\",\"2\"]", statistic(5, 3).get("MetaStrings").toString());
    }

    @Test
    public void leavingLocationsBeforeTheyArriveIsQuiet() {
        // Null means no fragment is placed over the list once the late answer arrives.
        assertNull(leaveBeforeTheAnswer(moreTab(JAMIE, JAMIE_PASSWORD, 7), "Locations"));
    }

    @Test
    public void aLocationTheGeocoderCannotFindShowsBadLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        ListView list = open(tabs, "Locations").getView().findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.frameLayout).performClick();
        tabs.getSupportFragmentManager().executePendingTransactions();
        View view = tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder).getView();
        // With permission granted but no geocoder answer, the details screen shows the
        // bad-location note and hides directions.
        await(() -> view.findViewById(R.id.badLocationTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.getDirectionsButton).getVisibility());
    }

    @Test
    public void switchAccountIsOfferedWithSeveralOrganizationsAndOpensTheSelection() {
        WelcomeSelectActivity select = signIn("alex.morgan@company.example", "Harbor#2024", WelcomeSelectActivity.class);
        ListView organizations = select.findViewById(R.id.listView);
        // An account with several organizations lands on the selection screen, and the test picks
        // the first organization.
        organizations.performItemClick(organizations.getAdapter().getView(0, null, organizations), 0, 0);
        MainTabBarActivity tabs = moreTab(next(select, WelcomeOrganizationActivity.class), 7);
        // Switch Account becomes visible only after the member's organizations are known, so the
        // test waits for it.
        await(() -> find(tabs, Button.class, "Switch Account").getVisibility() == View.VISIBLE);
        find(tabs, Button.class, "Switch Account").performClick();
        Intent switchTo = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WelcomeSelectActivity.class.getName(), switchTo.getComponent().getClassName());
        // The selection screen receives the organizations as a string extra, which includes the
        // other organization.
        assertTrue(switchTo.getStringExtra("select_organization").contains("Northside Rowing Club"));
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToTheLoggedOutScreen() {
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        // With a single organization the Switch Account button stays GONE.
        assertEquals(View.GONE, find(tabs, Button.class, "Switch Account").getVisibility());
        find(tabs, Button.class, "Log Out").performClick();
        // Logging out empties both cached tokens by the time the click returns, before the
        // logged-out screen is checked.
        assertTrue(LocalCacheManager.getAccessToken().isEmpty());
        assertTrue(LocalCacheManager.getRefreshToken().isEmpty());
        LoggedOutActivity loggedOut = next(tabs, LoggedOutActivity.class);
        assertNotNull(find(loggedOut, Button.class, "Log in with email"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void pagesFeedbackHelpOverlaysAndVersion() {
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        // The version label reads the version name followed by the build number in parentheses.
        assertEquals("2.2.44 (303)", find(tabs, TextView.class, "2.2.44").getText().toString());
        String[][] pages = {{"FAQ", "FAQ.html"}, {"Privacy", "PrivacyPolicy.html"}, {"Terms", "TermsOfService.html"}};
        for (String[] page : pages) {
            // Each page button shows a web view over the list that loads a bundled HTML asset.
            // Back returns to the More list before the next button.
            find(tabs, Button.class, page[0]).performClick();
            tabs.getSupportFragmentManager().executePendingTransactions();
            WebView web = tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder).getView().findViewById(R.id.webViewContent);
            assertEquals("file:///android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
            tabs.onBackPressed();
            tabs.getSupportFragmentManager().executePendingTransactions();
        }

        find(tabs, Button.class, "Send Feedback").performClick();
        // Feedback opens a chooser that wraps an ACTION_SEND intent carrying the support address
        // and the subject.
        Intent chooser = started(tabs, Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("MyApp feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The overlays met so far are dismissed, which records them as seen.
        while (MaterialShowcaseView.getShowing(tabs) != null) MaterialShowcaseView.getShowing(tabs).performClick();
        // Reset confirms with a dialog once the overlays' seen state is cleared.
        find(tabs, Button.class, "Reset Help Overlays").performClick();
        assertNotNull(awaitDialog("The help overlays will be shown again."));
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_contacts);
        // Leaving for Contacts and coming back shows the More tab's first overlay again, which
        // proves the reset took effect.
        navigation.setSelectedItemId(R.id.navigation_more);
        await(() -> MaterialShowcaseView.getShowing(tabs) != null
                && MaterialShowcaseView.getShowing(tabs).getContentText().toString().equals("Choose which notifications you receive."));
    }

    @Test
    public void withoutTheServerLocationsAndSettingsSayWhyAndTheListHides() {
        MainTabBarActivity tabs = moreTab(JAMIE, JAMIE_PASSWORD, 7);
        // Once the server is stopped, every request made from here on fails with a connection
        // error.
        server.stop();
        open(tabs, "Locations");
        // Each screen reports the failure in a dialog, which is dismissed before going back to the
        // list.
        awaitDialog("Connection refused").dismiss();
        tabs.onBackPressed();
        open(tabs, "Settings");
        awaitDialog("Connection refused").dismiss();
        tabs.onBackPressed();
        // After these failures the More list itself is hidden.
        await(() -> moreList(tabs).getVisibility() == View.GONE);
    }
}
