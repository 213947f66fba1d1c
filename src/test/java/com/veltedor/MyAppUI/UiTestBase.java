package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.Login.LoginActivity;
import com.veltedor.ServerTestBase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** Drives the screens from the app's start, as a user does. */
public abstract class UiTestBase extends ServerTestBase {

    /** Launches the first screen, lets the version check answer and closes the help overlay. */
    protected LoggedOutActivity start() {
        long before = versionChecks();
        LoggedOutActivity activity = launch(LoggedOutActivity.class, null);
        await(() -> versionChecks() > before);
        settle();
        MaterialShowcaseView overlay = MaterialShowcaseView.getShowing(activity);
        if (overlay != null) overlay.performClick();
        return activity;
    }

    private long versionChecks() {
        return server.requestLog().stream().filter(line -> line.contains("/version")).count();
    }

    /** Gives answers already on their way time to arrive. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    /** From the first screen through the email log in; returns the screen the login went on to. */
    protected <T extends Activity> T signIn(String email, String password, Class<T> then) {
        LoggedOutActivity start = start();
        find(start, Button.class, "Log in with email").performClick();
        LoginActivity login = next(start, LoginActivity.class);
        submit(login, email, password, true);
        return next(login, then);
    }

    protected static void submit(LoginActivity login, String email, String password, boolean rememberMe) {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        ((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(rememberMe);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Signs in a member of one organization and continues from its welcome to the main tabs. */
    protected com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity mainTabs(String email, String password) {
        Activity welcome = signIn(email, password, com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity.class);
        welcome.findViewById(R.id.continueButton).performClick();
        return next(welcome, com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity.class);
    }

    /** Waits for the screen the activity starts, checks its class and brings it up. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    /**
     * Screens brought up so far; closed after each test, so their receivers (the support
     * LocalBroadcastManager outlives a test) hear no later test's broadcasts.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /** The first view of the type showing the text on the activity's window. */
    protected static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    protected static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The showing dialog with the text, or null. */
    protected static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), TextView.class, text) != null) return dialog;
        }
        return null;
    }

    protected static Dialog awaitDialog(String text) {
        await(() -> dialogWith(text) != null);
        return dialogWith(text);
    }

    /** Brings up the screen as the system does for the intent (e.g. a tapped notification's). */
    protected <T extends Activity> T launchFor(Class<T> type, Intent intent) {
        return launch(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Waits for the activity's permission request and answers it with Allow as the system's
     * permission screen does (its result goes back through the activity); returns what was asked.
     */
    protected static String[] allowRequestedPermissions(Activity activity) {
        Intent[] request = new Intent[1];
        await(() -> (request[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request[0].getAction());
        String[] names = request[0].getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request[0], Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        return names;
    }
}
