package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.Login.LoginActivity;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.News.NotificationsFragment;
import com.veltedor.MyAppUI.PushNotifications.MyAppFirebaseMessagingService;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pushes reach the member as alerts and notifications, once the device is registered. Firebase
 * keeps its token store for the whole process, so this test has a sandbox of its own (the package
 * setting only makes its class loader differ), as a fresh start of the app has.
 */
@Config(instrumentedPackages = "com.google.firebase.iid.FirebaseInstanceId")
public class PushTest extends UiTestBase {

    /**
     * The token Firebase keeps once it has registered the device, in its own store, which
     * FirebaseInstanceId.getToken() reads (Play services, which would fetch one, are absent here).
     */
    private static void firebaseHasToken(String token) {
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .edit().putString("|T|" + sender + "|*", token).commit();
    }

    /** A message as Firebase hands it to the app's messaging service. */
    private static void firebaseMessage(String text) {
        Robolectric.buildService(MyAppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("message", text).build());
    }

    @Test
    public void theDeviceIsRegisteredAndPushesShowAsAlertsNotificationsAndTheList() {
        firebaseHasToken("fcm-token-1");
        // A guest's device is not registered (signed in without remember me, so no auto-login follows).
        LoggedOutActivity first = start();
        find(first, Button.class, "Log in with email").performClick();
        LoginActivity login = next(first, LoginActivity.class);
        submit(login, "guest@company.example", "guest123", false);
        next(login, WelcomeOrganizationActivity.class);
        settle();
        assertTrue(server.pnsRegistrations().isEmpty());

        mainTabs("jamie.lee@company.example", "Lee-Secret9");
        await(() -> !server.pnsRegistrations().isEmpty());
        assertEquals("{\"Handle\":\"fcm-token-1\",\"Platform\":\"fcm\",\"MemberId\":2,\"OrganizationId\":1}", server.pnsRegistrations().get(0).toString());
        firebaseMessage("Regatta moved to Sunday");
        assertNotNull(awaitDialog("Regatta moved to Sunday"));

        // The app opened again by a tapped notification's click action (Jamie is remembered, so
        // the auto-login follows): the notifications list is shown.
        LoggedOutActivity opened = launchFor(LoggedOutActivity.class, new Intent("push_notification_click_action"));
        MainTabBarActivity tapped = next(opened, MainTabBarActivity.class);
        await(() -> tapped.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NotificationsFragment));

        // A push while the signed-out screen waits (here on an update notice) goes on with the sign-in.
        server.data().getAsJsonObject("Limits").addProperty("MinRecommendedVersion", "9.0.0");
        LoggedOutActivity waiting = start();
        AlertDialog update = (AlertDialog) awaitDialog("A new version of the app is available.");
        firebaseMessage("Gala tickets on sale");
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Gala tickets on sale", next(waiting, MainTabBarActivity.class).getIntent().getStringExtra("body"));

        // The sign-in registered the notifications handler, which posts a notification opening LoginActivity.
        Bundle push = new Bundle();
        push.putString("message", "Board meeting moved");
        assertTrue(NotificationsManager.handleReceivedNotification(AppContext.context, push));
        NotificationManager manager = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("MyApp", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Board meeting moved", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
