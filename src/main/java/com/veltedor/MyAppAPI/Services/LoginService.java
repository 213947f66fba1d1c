/*
 * Builds the account requests that carry no access token. The three login methods differ only in
 * grant_type and the credential fields, and each funnels into requestToken. requestToken adds the
 * organization id, posts the fields as form data to the token endpoint and hands the caller a
 * LoginResponse that is never null. Registration and password reset post JSON bodies to account
 * endpoints, and the version check puts the platform and APP_VERSION in its query. The false
 * argument in every call matches the rule that no access token is sent.
 */
package com.veltedor.MyAppAPI.Services;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.CheckVersionModel;

/**
 * Token requests, account registration, password reset and the version check. None of these
 * sends an access token.
 */
public class LoginService {

    /**
     * The app version sent to the version check.
     */
    static final String APP_VERSION = "2.2.44";

    /**
     * Form keys of the OAuth password grant: grant_type, username and password.
     */
    public static void login(String username, String password, int organizationId, ApiServiceCallback<LoginResponse> callback) {
        JsonObject form = new JsonObject();
        form.addProperty("grant_type", "password");
        form.addProperty("username", username);
        form.addProperty("password", password);
        requestToken(form, organizationId, callback);
    }

    /**
     * The refresh token is the refresh_token a previous token answer carried; it is exchanged for
     * new tokens for the given organization.
     */
    public static void loginWithRefreshToken(String refreshToken, int organizationId, ApiServiceCallback<LoginResponse> callback) {
        JsonObject form = new JsonObject();
        form.addProperty("grant_type", "refresh_token");
        form.addProperty("refresh_token", refreshToken);
        requestToken(form, organizationId, callback);
    }

    /**
     * A grant type of the backend's own; the Facebook token travels under access_token, the same
     * key the answer uses for the app's token.
     */
    public static void loginWithFacebook(String accessToken, int organizationId, ApiServiceCallback<LoginResponse> callback) {
        JsonObject form = new JsonObject();
        form.addProperty("grant_type", "facebook");
        form.addProperty("access_token", accessToken);
        requestToken(form, organizationId, callback);
    }

    /**
     * Posts the form to the token endpoint. The callback always gets a LoginResponse: on an error
     * it is an empty one (member null) together with the error.
     */
    private static void requestToken(JsonObject form, int organizationId, final ApiServiceCallback<LoginResponse> callback) {
        // Added here, after the caller's fields, so all three grants carry it.
        form.addProperty("organizationId", organizationId);
        // Form data rather than JSON, as OAuth token endpoints take; the anonymous callback stands
        // between ApiService and the caller.
        ApiService.apiRequestWithFormData(ApiConstants.Services.baseUrl() + "/token", HttpRequestType.POST, form, false, new ApiServiceCallback<LoginResponse>() {
            @Override
            public void result(LoginResponse result, ApiServiceErrorInfo errorInfo) {
                // Callers can test result.member for null instead of result itself; errorInfo
                // passes through unchanged.
                callback.result(result == null ? new LoginResponse() : result, errorInfo);
            }
        });
    }

    /**
     * Email and password only; the answer has no model and is read as plain JSON.
     */
    public static void registerUser(String email, String password, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Email", email);
        body.addProperty("Password", password);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/account/register", HttpRequestType.POST, body, false, callback);
    }

    /**
     * Like registerUser, plus name, phone and postcode in the same JSON body.
     */
    public static void registerAndAddUser(String email, String password, String firstName, String lastName, String phone, String postcode, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Email", email);
        body.addProperty("Password", password);
        body.addProperty("FirstName", firstName);
        body.addProperty("LastName", lastName);
        body.addProperty("PhoneNumber", phone);
        body.addProperty("PostCode", postcode);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/account/registerandadd", HttpRequestType.POST, body, false, callback);
    }

    /**
     * Only the email is sent; the answer is read as plain JSON.
     */
    public static void forgotPassword(String email, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Email", email);
        ApiService.apiRequestWithJsonPostData(ApiConstants.Services.baseUrl() + "/account/forgotpassword", HttpRequestType.POST, body, false, callback);
    }

    public static void checkVersion(ApiServiceCallback<CheckVersionModel> callback) {
        // platform=android and APP_VERSION go in the query, and the answer is parsed as
        // CheckVersionModel.
        ApiService.apiRequest(ApiConstants.Services.baseUrl() + "/version?platform=android&version=" + APP_VERSION, HttpRequestType.GET, false, callback);
    }
}
