package com.veltedor.MyAppAPI.Managers;

import com.veltedor.MyAppAPI.Services.PushNotificationService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;

public class PushNotificationManager {
    public static void updatePnsToken(String pnsToken) {
        // Stored even when registration is skipped, so reRegisterCurrentPnsToken can send it
        // later.
        AppContext.pnsTokenString = pnsToken;

        reRegisterCurrentPnsToken();
    }
    public static void reRegisterCurrentPnsToken() {
        // Only register once a token is known and the user is not a guest
        if ((!ApiUtilities.isStringNullOrEmpty(AppContext.pnsTokenString)) && (LocalCacheManager.isGuest == false)) {
            PushNotificationService.registerPnsToken(AppContext.pnsTokenString);
        }
    }
}
