package com.veltedor.MyAppAPI.Services;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.Industry;

/**
 * The list of industries a member can pick for their professional info.
 */
public class IndustriesService {

    public static void getIndustries(ApiServiceCollectionCallback<Industry> callback) {
        ApiService.apiCollectionRequest(ApiConstants.Services.baseUrl() + "/industries", HttpRequestType.GET, true, callback);
    }
}
