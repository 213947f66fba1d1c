package com.veltedor.MyAppUI.PushNotifications;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veltedor.MyAppAPI.Utilities.AppContext;

/**
 * Receives FCM messages and forwards only the "message" data value to in-process listeners;
 * messages without that value produce no broadcast.
 */
@SuppressWarnings("unused")
public class MyAppFirebaseMessagingService extends FirebaseMessagingService {

    public final static String NotificationClicked = "push_notification_click_action";

    // Intent action for notification received broadcast receiver
    public final static String PushNotificationReceived = "PushNotificationReceived";

    /**
     * Called by the Firebase Cloud Messaging SDK when a new message has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        // send the message body as a local broadcast
        if (message.getData().size() > 0) {
            String notificationString = message.getData().get("message");

            // A missing or empty "message" sends nothing, so receivers never see an empty body.
            if (notificationString == null || notificationString.length() == 0)
                return;

            Intent intent = new Intent(MyAppFirebaseMessagingService.PushNotificationReceived);

            intent.putExtra("body", notificationString);
            // A local broadcast reaches only receivers in this app registered for
            // PushNotificationReceived, with the text under "body".
            LocalBroadcastManager.getInstance(AppContext.context).sendBroadcast(intent);
        }
    }
}
