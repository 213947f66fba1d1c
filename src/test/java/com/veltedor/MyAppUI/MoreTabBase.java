package com.veltedor.MyAppUI;

import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;

import java.util.ArrayList;
import java.util.List;

/** Drives the More tab and the screens it opens. */
public abstract class MoreTabBase extends UiTestBase {

    /** Signs in with a one-organization member, goes on to the More tab and waits for its full list. */
    protected MainTabBarActivity moreTab(String email, String password, int rows) {
        return moreTab(signIn(email, password, WelcomeOrganizationActivity.class), rows);
    }

    /** From the organization's welcome screen on to the More tab. */
    protected MainTabBarActivity moreTab(WelcomeOrganizationActivity welcome, int rows) {
        welcome.findViewById(R.id.continueButton).performClick();
        MainTabBarActivity tabs = next(welcome, MainTabBarActivity.class);
        // As a user does, on the News tab first: it loads the member the More list reads.
        await(() -> server.requestLog().stream().anyMatch(line -> line.contains("/news?page=0")));
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        await(() -> moreList(tabs).getAdapter().getCount() == rows && requests("/links") > 0);
        settle();
        return tabs;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected long requests(String pathEnd) {
        return server.requestLog().stream().filter(line -> line.endsWith(pathEnd)).count();
    }

    protected static ListView moreList(MainTabBarActivity tabs) {
        tabs.getSupportFragmentManager().executePendingTransactions();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.listView);
    }

    protected static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
        }
        return texts;
    }

    /** Taps the More row with the text; returns the screen it added over the list (or null). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T open(MainTabBarActivity tabs, String row) {
        ListView list = moreList(tabs);
        int position = rows(list).indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        tabs.getSupportFragmentManager().executePendingTransactions();
        return (T) tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder);
    }

    /** Opens the row, goes back before its answer arrives and lets the answer come in; returns what shows over the list. */
    protected Fragment leaveBeforeTheAnswer(MainTabBarActivity tabs, String row) {
        long loads = requests("/product");
        open(tabs, row);
        tabs.onBackPressed();
        tabs.getSupportFragmentManager().executePendingTransactions();
        await(() -> requests("/product") > loads);
        settle();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.more_frame_placeholder);
    }

    /** Taps the action bar's Edit/Save item. */
    protected static void tapEditOrSave(MainTabBarActivity tabs) {
        settle();
        MenuItem item = shadowOf(tabs).getOptionsMenu().findItem(R.id.actionEdit);
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The first recorded statistic of the action type, once it arrived. */
    protected JsonObject statistic(int actionType, int metaInt) {
        await(() -> server.statistics().stream().anyMatch(s -> s.get("ActionType").getAsInt() == actionType && s.get("MetaInt").getAsInt() == metaInt));
        return server.statistics().stream().filter(s -> s.get("ActionType").getAsInt() == actionType && s.get("MetaInt").getAsInt() == metaInt).findFirst().get();
    }
}
