// A stand-in for the Azure notifications-handler library, which no registry serves, written from
// the app's calls.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Records the registered handler class in the preferences file
 * "notifications_handler_prefs" (so a push arriving in a fresh process still finds the handler)
 * and hands received pushes to a new instance of that class.
 */
public class NotificationsManager {

    private static final String PREFS = "notifications_handler_prefs";

    /** Registers the handler class that receives every later push; a new call replaces it. */
    public static void handleNotifications(Context context, String gcmSenderId,
                                           Class<? extends NotificationsHandler> notificationsHandlerClass) {
        prefs(context).edit()
                .putString("handler", notificationsHandlerClass.getName())
                .apply();
    }

    /** The registered handler class, or null when none was registered. */
    public static Class<? extends NotificationsHandler> getHandlerClass(Context context) {
        String name = prefs(context).getString("handler", null);
        try {
            return name == null ? null : Class.forName(name).asSubclass(NotificationsHandler.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Hands a received push to a new instance of the registered handler. Returns false, doing
     * nothing, when no handler is registered.
     */
    public static boolean handleReceivedNotification(Context context, Bundle bundle) {
        Class<? extends NotificationsHandler> cls = getHandlerClass(context);
        if (cls == null) return false;
        NotificationsHandler handler;
        try {
            handler = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
        handler.onReceive(context, bundle);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
