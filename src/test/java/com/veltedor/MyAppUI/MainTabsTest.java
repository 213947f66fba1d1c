/*
 * Tests MainTabBarActivity's shell: the title and action-bar visibility each bottom tab sets, and
 * the alerts it raises for local broadcasts about a lost network or a received push notification.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainTabsTest extends UiTestBase {

    private MainTabBarActivity mainTabs() {
        // Signs in as a member with one organization, taps continue on the welcome screen and
        // returns the tab activity that opens next.
        WelcomeOrganizationActivity welcome = signIn("jamie.lee@company.example", "Lee-Secret9", WelcomeOrganizationActivity.class);
        welcome.findViewById(R.id.continueButton).performClick();
        return next(welcome, MainTabBarActivity.class);
    }

    @Test
    public void eachTabSetsItsTitleAndBar() {
        MainTabBarActivity tabs = mainTabs();
        BottomNavigationView navigation = tabs.findViewById(R.id.navigation);
        ActionBar bar = tabs.getSupportActionBar();
        assertEquals("News", bar.getTitle());
        int[] ids = {R.id.navigation_events, R.id.navigation_photos, R.id.navigation_contacts, R.id.navigation_more, R.id.navigation_news};
        String[] titles = {"Events", "Photos", "Contacts", "More", "News"};
        // The loop ends on News, so every tab is entered by a switch. shown says whether the
        // action bar stays visible on that tab; it is hidden for Photos and More.
        boolean[] shown = {true, false, true, false, true};
        for (int i = 0; i < ids.length; i++) {
            navigation.setSelectedItemId(ids[i]);
            settle();
            assertEquals(ids[i], navigation.getSelectedItemId());
            assertEquals(titles[i], bar.getTitle());
            // The tab's title doubles as the assertion message, so a failure names the tab.
            assertEquals(titles[i], shown[i], bar.isShowing());
        }
    }

    @Test
    public void noNetworkShowsOneAlert() {
        mainTabs();
        String message = "There is no network detected.";
        LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(new Intent("NO_NETWORK"));
        LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(new Intent("NO_NETWORK"));
        settle();
        // Two broadcasts in a row must leave exactly one showing dialog with the message, so
        // repeated losses do not stack alerts.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && find(dialog.getWindow().getDecorView(), TextView.class, message) != null).count());

        // Closed with Back, the alert shows again at the next loss of network.
        dialogWith(message).onBackPressed();
        LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(new Intent("NO_NETWORK"));
        settle();
        assertNotNull(dialogWith(message));
    }

    @Test
    public void pushShowsAnAlertWithItsBody() {
        mainTabs();
        assertNull(dialogWith("Regatta moved to Sunday"));
        // The push's "body" extra becomes the alert text.
        LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(new Intent("PushNotificationReceived").putExtra("body", "Regatta moved to Sunday"));
        assertNotNull(awaitDialog("Regatta moved to Sunday"));
    }
}
