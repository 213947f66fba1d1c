// A stand-in for the Azure notifications-handler library, which no registry serves, written from
// the app's calls.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Receives pushes. The class registered with {@link NotificationsManager#handleNotifications} is
 * instantiated (public no-argument constructor) for each push.
 */
public abstract class NotificationsHandler {

    /** Called with the push's data bundle. */
    public abstract void onReceive(Context context, Bundle bundle);
}
