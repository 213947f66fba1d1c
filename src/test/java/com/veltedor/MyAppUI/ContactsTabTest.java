/*
 * UI tests of the Contacts tab: sign in, pass the welcome screen, switch the bottom navigation to
 * contacts, and wait until the list has the expected row count and a members request appears in
 * the server log. Rows are read by their name text or, for section headers, by their only text
 * with a "# " prefix; tapping a detail checks the intent started and the usage statistic the
 * server received.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ContactsTabTest extends UiTestBase {

    /** Jamie (organization 1 only) on the Contacts tab, once both lists have answered. */
    private ListView contacts(int rows) {
        // signIn is expected to land on the welcome screen; its Continue button leads to the main
        // tabs.
        WelcomeOrganizationActivity welcome = signIn("jamie.lee@company.example", "Lee-Secret9", WelcomeOrganizationActivity.class);
        welcome.findViewById(R.id.continueButton).performClick();
        MainTabBarActivity tabs = next(welcome, MainTabBarActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_contacts);
        // Attaches the tab's fragment now, so its view can be looked up on the next line.
        tabs.getSupportFragmentManager().executePendingTransactions();
        ListView list = tabs.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.listView);
        // Both conditions are needed: the row count alone could match before the member list has
        // been requested.
        await(() -> list.getAdapter().getCount() == rows
                && server.requestLog().stream().anyMatch(line -> line.contains("/members")));
        settle();
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.nameTextView);
            // Rows without nameTextView are section headers; their text is found through find and
            // marked with "# ", as in "# Departments".
            names.add(name != null ? name.getText().toString() : "# " + ((TextView) find(row, TextView.class, "")).getText());
        }
        return names;
    }

    /** Taps the detail (phone, email or website view) of a row. */
    private static void tap(ListView list, int row, int detailId) {
        View detail = list.getAdapter().getView(row, null, list).findViewById(detailId);
        // Checks visibility first, so a tap on a hidden detail fails the test instead of silently
        // doing nothing.
        assertEquals(View.VISIBLE, detail.getVisibility());
        detail.performClick();
    }

    private JsonObject awaitStatistic(int actionType) {
        // Statistics arrive asynchronously, so this waits for one with the action type and then
        // returns the first match.
        await(() -> server.statistics().stream().anyMatch(s -> s.get("ActionType").getAsInt() == actionType));
        return server.statistics().stream().filter(s -> s.get("ActionType").getAsInt() == actionType).findFirst().get();
    }

    @Test
    public void departmentsAndMembersOpenTheDialerMailAndBrowserAndAreCounted() {
        ListView list = contacts(7);
        // Seven rows: two section headers, two departments and three members.
        assertEquals(List.of("# Departments", "Membership", "Events", "# Members", "Alex Morgan", "Jamie Lee", "Priya Nair"), names(list));
        MainTabBarActivity tabs = (MainTabBarActivity) list.getContext();

        tap(list, 1, R.id.phoneTextView);
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());
        // The department phone tap is recorded with action type 10, MetaInt 1 and the department
        // id in MetaStrings; the member email tap below with type 9.
        JsonObject department = awaitStatistic(10);
        assertEquals(1, department.get("MetaInt").getAsInt());
        assertEquals("[\"DepartmentId\",\"1\"]", department.get("MetaStrings").toString());

        tap(list, 2, R.id.websiteTextView);
        Intent browse = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://harborcity.example.org/events", browse.getDataString());

        tap(list, 4, R.id.emailTextView);
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:alex.morgan@company.example", mail.getDataString());
        JsonObject member = awaitStatistic(9);
        assertEquals(2, member.get("MetaInt").getAsInt());
        assertEquals("[\"MemberId\",\"1\"]", member.get("MetaStrings").toString());
    }

    @Test
    public void withoutAnAppToOpenTheDetailAToastSaysSo() {
        ListView list = contacts(7);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the app's missing-app path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(list, 5, R.id.phoneTextView);
        assertEquals("No app found to open this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noDepartmentsAndNoListedMembersShowTheMessage() {
        // Empties the first organization's departments and hides every membership from the
        // directory before sign-in, so both lists come back empty and contacts(0) waits for zero
        // rows.
        JsonObject organization = server.data().getAsJsonArray("Organizations").get(0).getAsJsonObject();
        organization.add("Departments", new JsonArray());
        for (JsonElement member : server.data().getAsJsonArray("Members")) {
            for (JsonElement membership : member.getAsJsonObject().getAsJsonArray("Memberships")) {
                membership.getAsJsonObject().addProperty("ShouldDisplayInDirectory", false);
            }
        }
        ListView list = contacts(0);
        // The message view sits beside the list, in the list's parent.
        View message = ((View) list.getParent()).findViewById(R.id.messageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(((TextView) message).getText().toString().contains("No contacts are available."));
    }
}
