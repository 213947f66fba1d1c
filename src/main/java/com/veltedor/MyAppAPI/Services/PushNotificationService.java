package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Notification;

/**
 * The device's push registration and the current organization's recent notifications.
 */
public class PushNotificationService {

    /**
     * Registers the device's Firebase token for the member and organization of the access token.
     * Fire and forget: the answer is not reported.
     */
    public static void registerPnsToken(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("Handle", token);
        body.addProperty("Platform", "fcm");
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/pns/register", HttpRequestType.POST, body, true, new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                // nothing to do either way
            }
        });
    }

    /**
     * The newest count notifications already sent, newest first. Expired ones are left out unless
     * includeExpired is set.
     */
    public static void getRecentNotifications(int count, boolean includeExpired, ApiServiceCollectionCallback<Notification> callback) {
        ApiService.apiCollectionRequest(ApiConstants.Services.organizationUrl() + "/notifications?count=" + count + "&includeExpired=" + includeExpired, HttpRequestType.GET, true, callback);
    }
}
