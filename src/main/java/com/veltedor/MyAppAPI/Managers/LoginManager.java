package com.veltedor.MyAppAPI.Managers;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Services.LoginResponse;
import com.veltedor.MyAppAPI.Services.LoginService;

/**
 * The login manager manages logins.
 */
public class LoginManager {

    /**
     * Log in a user.
     *
     * @param username The username
     * @param password The password
     * @param organizationId The orgId of the organization
     * @param callback The callback containing the member details
     */
    public static void login(String username, String password, int organizationId, final ApiServiceCallback<Member> callback) {
        // Logging out first clears the tokens, member id, organisation id and theme, so a failed
        // login leaves none of the previous user's session. Email and remember-me are kept.
        LoginManager.logOut();
        ApiServiceCallback<LoginResponse> serviceCallback = new ApiServiceCallback<LoginResponse>() {
            public void result(LoginResponse loginResponse, ApiServiceErrorInfo err) {
                // Member info is stored before the callback runs, so callers see the new tokens
                // already saved.
                storeMemberInfo(loginResponse.member, loginResponse.organizationId, StatisticsManager.LoginType.Email);
                callback.result(loginResponse.member, err);
            }
        };
        LoginService.login(username, password, organizationId, serviceCallback);
    }

    /**
     * Log in a user with a refresh token.
     *
     * @param organizationId The orgId of the organization
     * @param callback The callback containing the member details
     */
    public static void loginWithRefreshToken(int organizationId, final ApiServiceCallback<Member> callback) {
        // The old access token is cleared before refreshing. A refresh that returns no member
        // leaves it empty.
        LocalCacheManager.setAccessToken("");
        ApiServiceCallback<LoginResponse> serviceCallback = new ApiServiceCallback<LoginResponse>() {
            public void result(LoginResponse loginResponse, ApiServiceErrorInfo err) {
                storeMemberInfo(loginResponse.member, loginResponse.organizationId, StatisticsManager.LoginType.Automatic);
                callback.result(loginResponse.member, err);
            }
        };
        // The refresh token comes from local storage, not from the caller.
        LoginService.loginWithRefreshToken(LocalCacheManager.getRefreshToken(), organizationId, serviceCallback);
    }

    /**
     * Log in a user with facebook.
     *
     * @param accessToken The facebook access token
     * @param organizationId The orgId of the organization
     * @param callback The callback containing the member details
     */
    public static void loginWithFacebook(String accessToken, int organizationId, final ApiServiceCallback<Member> callback) {
        // The old access token is cleared before the Facebook login, as with refresh.
        LocalCacheManager.setAccessToken("");
        ApiServiceCallback<LoginResponse> serviceCallback = new ApiServiceCallback<LoginResponse>() {
            public void result(LoginResponse loginResponse, ApiServiceErrorInfo err) {
                storeMemberInfo(loginResponse.member, loginResponse.organizationId, StatisticsManager.LoginType.Facebook);
                callback.result(loginResponse.member, err);
            }
        };
        LoginService.loginWithFacebook(accessToken, organizationId, serviceCallback);
    }

    /**
     * Log out the current user and clear all values in local storage related to them.
     */
    public static void logOut() {
        LocalCacheManager.setAccessToken("");
        LocalCacheManager.setRefreshToken("");
        LocalCacheManager.setOrganizationId(0);
        LocalCacheManager.setMemberId(0);
        // The theme is reset to a default ApplicationTheme.
        ThemeManager.setTheme(new ApplicationTheme());
    }

    /**
     * Register a new user with a set of information provided.
     *
     * @param email The email
     * @param password The password
     * @param callback The callback containing the member details
     */
    public static void registerUser(String email, String password, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        LoginService.registerUser(email, password, callback);
    }

    /**
     * Register a new user and then add them to a given organization with a set of information provided.
     *
     * @param email The email
     * @param password The password
     * @param firstName The firstName
     * @param lastName The lastName
     * @param phone The phone
     * @param postcode The postcode
     * @param callback The callback containing the member details
     */
    public static void registerAndAddUser(String email, String password, String firstName, String lastName, String phone, String postcode, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        LoginService.registerAndAddUser(email, password, firstName, lastName, phone, postcode, callback);
    }

    /**
     * Generate a password reset token and send it to the given email.
     *
     * @param email the email
     * @param callback the callback containing a 204 if successful
     */
    public static void forgotPassword(String email, ApiServiceCallback<GenericJsonSerializableObject> callback) {
        LoginService.forgotPassword(email, callback);
    }

    /**
     * Store the member information for later use.
     *
     * @param member The member information to store
     * @param organizationId The organization of the member to store
     * @param loginType The login type of the user
     */
    private static void storeMemberInfo(Member member, int organizationId, StatisticsManager.LoginType loginType) {
        // Without a member nothing is stored, and the cleared values remain.
        if (member == null) {
            return;
        }
        // The email is set first, which also recomputes isGuest.
        LocalCacheManager.setEmail(member.emailAddress);
        LocalCacheManager.setMemberId(member.id);
        LocalCacheManager.setAccessToken(member.accessToken);
        LocalCacheManager.setRefreshToken(member.refreshToken);

        // If there was an organizationId provided, store it and push the device token to the PNS.
        if (organizationId == 0) {
            PushNotificationManager.updatePnsToken("");
        } else {
            // The organisation id is stored only when it is non-zero.
            LocalCacheManager.setOrganizationId(organizationId);
            StatisticsManager.setUserId(member.emailAddress);
            // Any login type other than Email or Facebook is labelled "Automatic".
            StatisticsManager.logEvent("User Login",  "Login Type",  loginType == StatisticsManager.LoginType.Email ? "Email" : loginType == StatisticsManager.LoginType.Facebook ? "Facebook": "Automatic", "Email", member.emailAddress);
            StatisticsManager.logEvent(StatisticsManager.ActionType.Login, loginType.getValue(), "DeviceType", String.valueOf(StatisticsManager.DeviceType.Android.getValue()));


            PushNotificationManager.updatePnsToken(FirebaseInstanceId.getInstance().getToken());
        }
    }
}
