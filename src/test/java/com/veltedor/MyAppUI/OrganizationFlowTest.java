/*
 * Tests where sign-in leads, depending on how many organizations the member belongs to. Each test
 * asks signIn for the activity class it expects, then reads the welcome screen's texts and the
 * organization id that LocalCacheManager stores.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeSelectActivity;

import org.junit.Test;

public class OrganizationFlowTest extends UiTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void oneOrganizationGoesStraightToItsWelcome() {
        WelcomeOrganizationActivity welcome = signIn("jamie.lee@company.example", "Lee-Secret9", WelcomeOrganizationActivity.class);
        assertEquals("Harbor City Business Chamber", text(welcome, R.id.nameTextView));
        assertEquals("Connecting local business", text(welcome, R.id.tagLineTextView));
        assertEquals("The business chamber of Harbor City.", text(welcome, R.id.descriptionTextView));
        // With one organization, its id is stored without any choice being made.
        assertEquals(1, LocalCacheManager.getOrganizationId());
    }

    @Test
    public void severalOrganizationsAreChosenOnTheSelectionScreen() {
        WelcomeSelectActivity select = signIn("alex.morgan@company.example", "Harbor#2024", WelcomeSelectActivity.class);
        assertEquals("Choose your organization", text(select, R.id.titleTextView));
        ListView list = select.findViewById(R.id.listView);
        assertEquals("Harbor City Business Chamber", list.getItemAtPosition(0));
        assertEquals("Northside Rowing Club", list.getItemAtPosition(1));

        // Tapping the second row selects that organization. Its id, 2, is then stored.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        WelcomeOrganizationActivity welcome = next(select, WelcomeOrganizationActivity.class);
        assertEquals("Northside Rowing Club", text(welcome, R.id.nameTextView));
        assertEquals("On the water since 1908", text(welcome, R.id.tagLineTextView));
        assertEquals(2, LocalCacheManager.getOrganizationId());
    }

    @Test
    public void welcomeScreenIsShownOnce() {
        WelcomeOrganizationActivity welcome = signIn("jamie.lee@company.example", "Lee-Secret9", WelcomeOrganizationActivity.class);
        welcome.findViewById(R.id.continueButton).performClick();
        assertNotNull(next(welcome, MainTabBarActivity.class));

        // No assertion follows. The second sign-in by the same member asks for the main tabs
        // instead of the welcome screen.
        signIn("jamie.lee@company.example", "Lee-Secret9", MainTabBarActivity.class);
    }
}
