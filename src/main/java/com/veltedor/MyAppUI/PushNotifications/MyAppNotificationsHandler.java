/*
 * Turns an incoming push bundle into a system notification. onReceive stores the context and reads
 * the "message" string, then sendNotification builds the notification: the app name as title, the
 * message as body and expanded text, the current theme's accent colour, and default sound and
 * vibration. Tapping it opens LoginActivity. onReceive must run first, because sendNotification
 * reads the context it stores.
 */
package com.veltedor.MyAppUI.PushNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Login.LoginActivity;
import com.veltedor.MyAppUI.R;

public class MyAppNotificationsHandler extends NotificationsHandler {
    /**
     * Every notification is posted under this one id, so a new one replaces any still showing
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    Context ctx;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        // A bundle without "message" yields null, which is passed on and shown as empty text.
        String notificationString = bundle.getString("message");

        sendNotification(notificationString);
    }

    private void sendNotification(String msg) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        // If LoginActivity is already in the task, CLEAR_TOP brings it to the top and finishes the
        // activities above it rather than starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_ONE_SHOT lets this pending intent fire only once, and request code 0 is shared by
        // every notification built here.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        ApplicationTheme currentTheme = ThemeManager.currentTheme;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(currentTheme.accentColor)
                        .setContentTitle(AppContext.appName)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setSound(defaultSoundUri)
                        .setContentText(msg);

        // DEFAULT_SOUND also plays the default sound, on top of the sound URI set above.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
