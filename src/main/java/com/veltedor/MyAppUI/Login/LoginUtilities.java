/*
 * Finishes a login by settling on an organization and opening the next screen.
 * checkOrganizationAndContinueLogin reuses the cached organization when its lookup succeeds;
 * otherwise it falls back to getOrganizationsAndNavigate. That method registers push handling,
 * fetches the organization list and branches on the result: an error, no organizations, several,
 * or exactly one. Both paths end in showWelcomeOrContentScreen, which stores the organization and
 * opens the main tabs or the welcome screen. When a push intent is present, it is copied into the
 * intent for the selection or main tab screen, so its action and extras carry over.
 */
package com.veltedor.MyAppUI.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.Product;
import com.veltedor.MyAppAPI.Services.OrganizationService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.PushNotifications.MyAppNotificationsHandler;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeSelectActivity;

import java.util.List;

public class LoginUtilities {
    public static void checkOrganizationAndContinueLogin(final Member member, final AppCompatActivity sourceActivity, final Context context, final Intent pushIntent) {
        // A cached organization id of 0 means none has been chosen, so the full list is fetched
        // instead.
        if(LocalCacheManager.getOrganizationId() == 0) {
            LoginUtilities.getOrganizationsAndNavigate(member, sourceActivity, context, pushIntent);
            return;
        }

        OrganizationManager.getOrganization(false, null, new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization organization, ApiServiceErrorInfo errorInfo) {
                // Any lookup error falls back to the organization list, not to an error alert.
                if(errorInfo != null) {
                    LoginUtilities.getOrganizationsAndNavigate(member, sourceActivity, context, pushIntent);
                    return;
                }

                finalizeLoginWithSelectedOrg(organization, context, pushIntent);
            }
        });
    }
    private static void finalizeLoginWithSelectedOrg(final Organization organization, final Context context, final Intent pushIntent) {
        // The theme comes from the organization's color dictionary, and null is passed when the
        // organization has no theme.
        ThemeManager.setCurrentThemeFromDictionary(organization.theme == null ? null : organization.theme.colors);
        LoginUtilities.showWelcomeOrContentScreen(context, organization, pushIntent);
    }

    public static void getOrganizationsAndNavigate(final Member member, final AppCompatActivity sourceActivity, final Context context, final Intent pushIntent) {
        // Each branch of the callback below dismisses this dialog before leaving.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "Please Wait", "Finishing login...", true);

        // Push notification handling is registered on each call, before the organizations are
        // fetched.
        NotificationsManager.handleNotifications(
                sourceActivity,
                AppContext.getResourceString(R.string.notification_settings_sender_id),
                MyAppNotificationsHandler.class);

        OrganizationManager.getOrganizations(new ApiServiceCollectionCallback<Organization>() {
            @Override
            public void result(List<Organization> organizations, ApiServiceErrorInfo errorInfo) {
                if(errorInfo != null) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                    new android.app.AlertDialog.Builder(context)
                            .setTitle(AppContext.appName)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(ApiUtilities.isStringNullOrEmpty(errorInfo.errorMessage) ? "Error getting organization" : errorInfo.errorMessage)
                            .show();
                    return;
                }

                if(organizations == null || organizations.size() == 0) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                    // A user with no organizations is logged out before the message appears, so
                    // the session does not persist.
                    LoginManager.logOut();
                    new android.app.AlertDialog.Builder(context)
                            .setTitle(AppContext.appName)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(String.format(AppContext.getResourceString(R.string.no_organizations), AppContext.getResourceString(R.string.organization_type)))
                            .show();
                    return;
                }

                if(organizations.size() > 1) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                    // new Intent(pushIntent) copies the notification's action and extras, and
                    // setClass redirects the copy to the selection screen. The whole list travels
                    // as JSON under the select-organization key.
                    Intent intent = pushIntent == null ? new Intent(sourceActivity, WelcomeSelectActivity.class) : new Intent(pushIntent).setClass(sourceActivity, WelcomeSelectActivity.class);
                    intent.putExtra(context.getString(R.string.intent_select_organization), (new Gson()).toJson(organizations));
                    sourceActivity.startActivity(intent);
                    return;
                }

                final Organization organization = organizations.get(0);
                // With exactly one organization, the theme is applied first, and then a
                // refresh-token login is made for that organization's id.
                ThemeManager.setCurrentThemeFromDictionary(organization.theme == null ? null : organization.theme.colors);
                LoginManager.loginWithRefreshToken(organization.id, new ApiServiceCallback<Member>() {
                    @Override
                    public void result(Member obj, ApiServiceErrorInfo error) {
                        progressDialog.dismiss();
                        progressDialog.hide();
                        // Navigation proceeds whether or not this login returned a member, because
                        // obj and error are not checked.
                        LoginUtilities.showWelcomeOrContentScreen(context, organization, pushIntent);
                    }
                });
            }
        });
    }

    public static void showWelcomeOrContentScreen(Context context, Organization organization, Intent pushIntent) {
        // The organization is stored before the product is fetched, and the product request is
        // issued right after.
        OrganizationManager.setOrganization(organization);
        // The product arrives asynchronously, and the next activity starts without waiting for it.
        OrganizationService.getProduct(new ApiServiceCallback<Product>() {
            @Override
            public void result(Product product, ApiServiceErrorInfo errorInfo) {
                OrganizationManager.product = product;
            }
        });
        // The welcome flag is kept per organization and keyed by its id as a string; for example,
        // id 42 looks up "42".
        if(LocalCacheManager.getWelcomeScreenShown(String.valueOf(organization.id))) {
            Intent intent = pushIntent == null ? new Intent(context, MainTabBarActivity.class) : new Intent(pushIntent).setClass(context, MainTabBarActivity.class);
            context.startActivity(intent);
            return;
        }

        // The welcome screen gets the organization as JSON but not the push intent.
        Intent intent = new Intent(context, WelcomeOrganizationActivity.class);
        intent.putExtra(context.getString(R.string.intent_welcome_organization), (new Gson()).toJson(organization));
        context.startActivity(intent);
    }
}
