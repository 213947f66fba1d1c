/*
 * Builds the requests that read and update the current member. Every URL starts at
 * ApiConstants.Services.memberUrl(), and every call passes true as its flag, unlike the login
 * requests. Updates are PUTs with JSON bodies built field by field, answered as plain JSON. Id
 * lists go through ids, which turns a possibly null list into a JSON array without null entries.
 * getIndustries forwards to IndustriesService unchanged.
 */
package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Models.ImageAsset;
import com.veltedor.MyAppAPI.Models.Industry;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.ProfessionalInfo;

import java.util.List;

/**
 * The current member (LocalCacheManager.getMemberId()), with their MemberInfo for the organization
 * of the access token.
 */
public class MembersService {

    public static void getMember(ApiServiceCallback<Member> callback) {
        ApiService.apiRequest(ApiConstants.Services.memberUrl(), HttpRequestType.GET, true, callback);
    }

    /**
     * Only these four fields are sent; a null String field is added by Gson as JSON null rather
     * than left out.
     */
    public static void updateBasicMember(Member member, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("FirstName", member.firstName);
        body.addProperty("LastName", member.lastName);
        body.addProperty("Email", member.emailAddress);
        body.addProperty("PhoneNumber", member.phoneNumber);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.memberUrl(), HttpRequestType.PUT, body, true, callback);
    }

    public static void updateProfessionalInfo(ProfessionalInfo info, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("CompanyName", info.companyName);
        body.addProperty("JobTitle", info.jobTitle);
        // IndustryIds is always present as an array, empty when info.industryIds is null.
        body.add("IndustryIds", ids(info.industryIds));
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.memberUrl() + "/professionalinfo", HttpRequestType.PUT, body, true, callback);
    }

    /**
     * Makes an uploaded image (its upload URL and size) the member's photo; answers the new
     * ImageAsset.
     */
    public static void updateProfilePhoto(String url, int width, int height, ApiServiceCallback<ImageAsset> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Url", url);
        body.addProperty("Width", width);
        body.addProperty("Height", height);
        // Same body shape as AlbumService.addImage, but sent with PUT to the member's photo URL.
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.memberUrl() + "/photo", HttpRequestType.PUT, body, true, callback);
    }

    /**
     * Stores the member's settings and interest categories. The five flags are sent in the order
     * of Member.getSettingsInfoAsPseudoEventCategories, the order SettingsFragment reads its
     * toggles in (directory, push, email, text messages, social media), whatever names the
     * callers give them. Null category ids are left out.
     */
    public static void updateSettings(boolean displayInDirectory, boolean pushNotifications, boolean emailNotifications, boolean smsNotifications,
                                      boolean viewSocialMedia, List<Integer> categoryIds, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        // Arguments map to keys by position only, so two flags swapped at a call site are stored
        // swapped with no error.
        body.addProperty("ShouldDisplayInDirectory", displayInDirectory);
        body.addProperty("ShouldReceivePushNotifications", pushNotifications);
        body.addProperty("ShouldReceiveEmailNotifications", emailNotifications);
        body.addProperty("ShouldReceiveSmsNotifications", smsNotifications);
        body.addProperty("ShouldViewSocialMedia", viewSocialMedia);
        // For example [3, null, 7] goes out as [3, 7], and a null list as [].
        body.add("CategoryIds", ids(categoryIds));
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.memberUrl() + "/settings", HttpRequestType.PUT, body, true, callback);
    }

    public static void getIndustries(ApiServiceCollectionCallback<Industry> callback) {
        // Same request and callback as IndustriesService.getIndustries.
        IndustriesService.getIndustries(callback);
    }

    /**
     * A fresh array on each call; order and duplicates are kept, only null entries are dropped.
     */
    private static JsonArray ids(List<Integer> ids) {
        JsonArray array = new JsonArray();
        if (ids != null) {
            for (Integer id : ids) {
                if (id != null) array.add(id);
            }
        }
        return array;
    }
}
