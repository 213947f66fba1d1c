/*
 * Robolectric tests for the Settings screen reached from the More tab, checked against the test
 * server's stored membership. The `settings` helper waits until the list holds its ten rows: a
 * header, five settings, another header and three categories. `line` turns each row into a string
 * such as "Networking [x] (off)", so a whole list can be compared at once. `tapEditOrSave` first
 * unlocks the checkboxes, then saves them; saving and going back both reload the More list, which
 * the tests detect by counting requests to /links.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Settings.SettingsFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends MoreTabBase {

    /** Jamie's settings screen, once it has listed the settings and categories. */
    private ListView settings(MainTabBarActivity tabs) {
        SettingsFragment screen = open(tabs, "Settings");
        ListView list = screen.getView().findViewById(R.id.listView);
        // Ten rows means the headers, settings and categories have all been bound.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        settle();
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes each call inflate a new row, so reading it shows the adapter's
        // current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String line(View row) {
        CheckBox box = row.findViewById(R.id.checkbox);
        TextView name = row.findViewById(R.id.nameTextView);
        // Header rows have no checkbox; they are written as "# " followed by their text. Checkbox
        // rows show [x] or [ ] and add "(off)" while the box is disabled, which is the case
        // outside edit mode.
        if (box == null) return "# " + ((TextView) UiTestBase.find(row, TextView.class, "")).getText();
        return name.getText() + (box.isChecked() ? " [x]" : " [ ]") + (box.isEnabled() ? "" : " (off)");
    }

    private static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add(line(row(list, i)));
        return lines;
    }

    @Test
    public void leavingBeforeTheListArrivesIsQuiet() {
        assertNull(leaveBeforeTheAnswer(moreTab("jamie.lee@company.example", "Lee-Secret9", 7), "Settings"));
    }

    @Test
    public void editThenSaveSendsTheSettingsAndCategoriesAndGoesBackToAReloadedList() {
        MainTabBarActivity tabs = moreTab("jamie.lee@company.example", "Lee-Secret9", 7);
        ListView list = settings(tabs);
        assertEquals(List.of("# Settings", "Display in Directory [x] (off)", "Receive Push Notifications [x] (off)",
                "Receive Email Notifications [x] (off)", "Receive Text Messages [x] (off)", "View Social Media in Newsfeed [x] (off)",
                "# Categories", "Networking [x] (off)", "Workshops [ ] (off)", "Community [x] (off)"), lines(list));

        tapEditOrSave(tabs);
        assertTrue(row(list, 4).findViewById(R.id.checkbox).isEnabled());
        // These clicks clear Receive Text Messages (row 4), tick Workshops (row 8) and clear
        // Community (row 9).
        row(list, 4).findViewById(R.id.checkbox).performClick();
        row(list, 8).findViewById(R.id.checkbox).performClick();
        row(list, 9).findViewById(R.id.checkbox).performClick();
        // The device's push token (Firebase has none under this host).
        AppContext.pnsTokenString = "device-token-7";
        // Exactly one more /links request after saving shows that the More list was reloaded once.
        long listLoads = requests("/links");
        tapEditOrSave(tabs);

        await(() -> requests("/links") == listLoads + 1 && rows(moreList(tabs)).contains("Workshop Sign-up"));
        JsonObject membership = server.member(2).getAsJsonArray("Memberships").get(0).getAsJsonObject();
        assertFalse(membership.get("ShouldReceiveSmsNotifications").getAsBoolean());
        assertTrue(membership.get("ShouldReceiveEmailNotifications").getAsBoolean());
        assertEquals("[1,2]", membership.get("CategoryIds").toString());
        await(() -> server.pnsRegistrations().stream().anyMatch(r -> r.get("Handle").getAsString().equals("device-token-7") && r.get("MemberId").getAsInt() == 2));
        // The reloaded More list has changed: it gains "Workshop Sign-up" and no longer shows
        // "Volunteer Board".
        assertFalse(rows(moreList(tabs)).contains("Volunteer Board"));
        tabs.getSupportFragmentManager().executePendingTransactions();
        // An empty placeholder means the settings screen was removed after the save.
        assertNull(tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder));
    }

    @Test
    public void aServerErrorOnSaveIsShownAndTheScreenStays() {
        MainTabBarActivity tabs = moreTab("jamie.lee@company.example", "Lee-Secret9", 7);
        settings(tabs);
        tapEditOrSave(tabs);
        // Between the two taps the second stored member loses all memberships, so the save is
        // answered with an error.
        server.data().getAsJsonArray("Members").get(1).getAsJsonObject().add("Memberships", new JsonArray());
        tapEditOrSave(tabs);
        assertNotNull(awaitDialog("No organization has been selected for this login."));
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder) instanceof SettingsFragment);
    }

    @Test
    public void backFromSettingsReloadsTheMoreList() {
        MainTabBarActivity tabs = moreTab("jamie.lee@company.example", "Lee-Secret9", 7);
        settings(tabs);
        long listLoads = requests("/links");
        // Going back triggers exactly one reload of the More list; the placeholder is then empty.
        tabs.onBackPressed();
        await(() -> requests("/links") == listLoads + 1);
        tabs.getSupportFragmentManager().executePendingTransactions();
        assertNull(tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder));
    }
}
