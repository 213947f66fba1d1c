package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;

/**
 * Usage statistics recorded by the backend for the member and organization of the access token.
 */
public class StatisticsService {

    /**
     * Fire and forget. Nothing is sent while no one is logged in (no access token). metaInt -1
     * means "no value"; null strings are sent as JSON null.
     */
    public static void logEvent(StatisticsManager.ActionType actionType, int metaInt, String... metaStrings) {
        if (LocalCacheManager.getAccessToken().isEmpty()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("ActionType", actionType.getValue());
        body.addProperty("MetaInt", metaInt);
        JsonArray strings = new JsonArray();
        if (metaStrings != null) {
            for (String s : metaStrings) strings.add(s);
        }
        body.add("MetaStrings", strings);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/statistics", HttpRequestType.POST, body, true, new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                // nothing to do either way
            }
        });
    }
}
