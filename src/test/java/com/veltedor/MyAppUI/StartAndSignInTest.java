/*
 * Covers everything from the first screen to signing in. That includes the version check against
 * the server's limits, email login with its remember-me flag, the forgot-password request and
 * sign-up with and without the optional fields. It also covers a Facebook login fed back as an
 * activity result, auto-login from a stored refresh token and the hidden environment selector.
 * Each test calls start, which launches LoggedOutActivity and waits for a version request, then
 * follows each started screen with next. What the app stores is read back through
 * LocalCacheManager, and what reached the backend through the test server's log and records.
 */
package com.veltedor.MyAppUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppUI.Login.LoggedOutActivity;
import com.veltedor.MyAppUI.Login.LoginActivity;
import com.veltedor.MyAppUI.Login.SignUpActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;
import com.veltedor.MyAppUI.Welcome.WelcomeSelectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

public class StartAndSignInTest extends UiTestBase {

    /**
     * Edits the server's Limits object in place, so only requests made after the call answer with
     * these values; call it before start.
     */
    private void limits(String required, String recommended) {
        JsonObject limits = server.data().getAsJsonObject("Limits");
        limits.addProperty("MinRequiredVersion", required);
        limits.addProperty("MinRecommendedVersion", recommended);
    }

    @Test
    public void versionCheckRequiresRecommendsOrPasses() {
        // Required: the message with an OK that ends the app (not tapped here); no auto-login yet.
        limits("9.0.0", "9.0.0");
        // A refresh token is stored so that an auto-login would have something to try. The check
        // below shows no /token request was made while the required-version dialog is up.
        LocalCacheManager.setRefreshToken("stale");
        start();
        AlertDialog required = (AlertDialog) awaitDialog("This version is no longer supported.");
        assertEquals("OK", required.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Dismissed instead of tapping OK, because OK ends the app.
        required.dismiss();
        assertFalse(server.requestLog().stream().anyMatch(line -> line.contains("/token")));

        // Recommended: OK goes on to the auto-login check, which tries the stored token.
        limits("2.0.0", "9.0.0");
        // A second launch in the same test; earlier screens stay up until closeScreens.
        start();
        AlertDialog recommended = (AlertDialog) awaitDialog("A new version of the app is available.");
        // Before OK there is no auto-login dialog, so the version dialog comes first.
        assertNull(dialogWith("There was a problem with auto-login."));
        recommended.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stale token fails, which brings up the auto-login problem dialog.
        awaitDialog("There was a problem with auto-login.").dismiss();

        // Up to date: straight on to the auto-login check, with no version dialog.
        limits("2.0.0", "2.2.0");
        // With these limits neither version dialog appears, as the checks below show.
        start();
        assertNotNull(awaitDialog("There was a problem with auto-login."));
        assertNull(dialogWith("This version is no longer supported."));
        assertNull(dialogWith("A new version of the app is available."));
    }

    @Test
    public void emailSignInStoresRememberMeAndShowsWrongPassword() {
        // Stored before launch, so the login screen's checkbox starts unchecked.
        LocalCacheManager.setRememberMe(false);
        LoggedOutActivity start = start();
        find(start, Button.class, "Log in with email").performClick();
        LoginActivity login = next(start, LoginActivity.class);
        assertFalse(((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).isChecked());

        // submit checks the box again; the wrong password leaves the login screen up with the
        // error dialog.
        submit(login, "jamie.lee@company.example", "wrong", true);
        assertNotNull(awaitDialog("The user name or password is incorrect."));

        // The retry is made on the same login screen.
        submit(login, "jamie.lee@company.example", "Lee-Secret9", true);
        next(login, WelcomeOrganizationActivity.class);
        // Only after a successful login is the remember-me choice stored; the server's data gives
        // this account member id 2.
        assertTrue(LocalCacheManager.getRememberMe());
        assertEquals(2, LocalCacheManager.getMemberId());
    }

    @Test
    public void forgotPasswordIsRecordedAndConfirmed() {
        LoggedOutActivity start = start();
        find(start, Button.class, "Log in with email").performClick();
        LoginActivity login = next(start, LoginActivity.class);
        ((EditText) login.findViewById(R.id.emailEditText)).setText("sam.rivera@company.example");
        // find matches any label that contains "Forgot", so the first such button is clicked.
        find(login, Button.class, "Forgot").performClick();

        assertNotNull(awaitDialog("has been sent to sam.rivera@company.example"));
        // The server received exactly one reset request, for the typed address.
        assertEquals(Arrays.asList("sam.rivera@company.example"), server.passwordResetRequests());
    }

    @Test
    public void signUpWithAndWithoutNames() {
        LoggedOutActivity start = start();
        find(start, Button.class, "Sign Up").performClick();
        SignUpActivity signUp = next(start, SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText("new.one@company.example");
        ((EditText) signUp.findViewById(R.id.passwordEditText)).setText("Secret-1");
        ((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("New");
        ((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("One");
        ((EditText) signUp.findViewById(R.id.postcodeEditText)).setText("HC1 2AB");
        // find compares case-sensitively, so "Sign up" here differs from the first screen's "Sign
        // Up".
        find(signUp, Button.class, "Sign up").performClick();
        awaitDialog("Your account has been created.").dismiss();
        // After the dialog is dismissed, the sign-up screen closes itself.
        await(signUp::isFinishing);

        JsonObject member = server.memberByEmail("new.one@company.example");
        assertEquals("New", member.get("FirstName").getAsString());
        assertEquals("HC1 2AB", member.get("PostCode").getAsString());
        // With names and a postcode, the member got a membership in organization 1. Without them,
        // the second sign-up gets none, as checked at the end.
        assertEquals(1, member.getAsJsonArray("Memberships").get(0).getAsJsonObject().get("OrganizationId").getAsInt());
        assertEquals("new.one@company.example", LocalCacheManager.getEmail());

        // The first screen is still launched, so a second sign-up starts from it.
        find(start, Button.class, "Sign Up").performClick();
        signUp = next(start, SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText("plain@company.example");
        ((EditText) signUp.findViewById(R.id.passwordEditText)).setText("Secret-2");
        find(signUp, Button.class, "Sign up").performClick();
        assertNotNull(awaitDialog("Your account has been created."));
        assertEquals(0, server.memberByEmail("plain@company.example").getAsJsonArray("Memberships").size());
    }

    @Test
    public void facebookTokenLogsInAndGoesToOrganizationSelection() throws Exception {
        LoggedOutActivity start = start();
        find(start, Button.class, "Continue with Facebook").performClick();
        // The Facebook login is started for a result.
        ShadowActivity.IntentForResult facebook = shadowOf(start).getNextStartedActivityForResult();
        // The same intent is also queued as a plain start. Taking it off keeps next from finding
        // FacebookActivity instead of the selection screen.
        shadowOf(start).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());

        // What FacebookActivity hands back after the user approved: the request with its token.
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-alex", FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // The result factory is reached by reflection and made accessible before the call.
        Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        // Delivers RESULT_OK to the first screen as if the Facebook activity had finished with
        // this data.
        shadowOf(start).receiveResult(facebook.intent, Activity.RESULT_OK, data);

        WelcomeSelectActivity select = next(start, WelcomeSelectActivity.class);
        assertEquals(1, LocalCacheManager.getMemberId());
        assertFalse(LocalCacheManager.getAccessToken().isEmpty());
        // This member has member id 1 and two organizations to choose from.
        assertEquals(2, ((ListView) select.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void storedRefreshTokenLogsInAutomatically() {
        // signIn checks remember-me, so a refresh token is kept for the next launch.
        signIn("jamie.lee@company.example", "Lee-Secret9", WelcomeOrganizationActivity.class);
        String accessToken = LocalCacheManager.getAccessToken();

        LoggedOutActivity again = start();
        // The second start goes straight to the welcome screen without the login screen.
        WelcomeOrganizationActivity welcome = next(again, WelcomeOrganizationActivity.class);
        assertNotNull(find(welcome, TextView.class, "Harbor City Business Chamber"));
        // A new access token was fetched, so it differs from the one from the first sign-in.
        assertNotEquals(accessToken, LocalCacheManager.getAccessToken());
        assertEquals(2, LocalCacheManager.getMemberId());
    }

    @Test
    public void fiveLogoTapsOpenTheEnvironmentSelector() {
        LocalCacheManager.setRememberMe(false);
        // Remember-me is off while a token is stored; switching environment clears the token.
        LocalCacheManager.setRefreshToken("kept-session");
        LoggedOutActivity start = start();
        // Five taps on the logo open the code prompt.
        for (int i = 0; i < 5; i++) start.findViewById(R.id.logoImageView).performClick();

        // These dialogs are support-library AlertDialogs, unlike the platform ones elsewhere, so
        // the cast differs.
        android.support.v7.app.AlertDialog code = (android.support.v7.app.AlertDialog) awaitDialog("Please enter the security code.");
        // Every text contains the empty string, so this finds the dialog's first EditText.
        find(code.getWindow().getDecorView(), EditText.class, "").setText("YOUR_SECURITY_CODE");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        android.support.v7.app.AlertDialog select = (android.support.v7.app.AlertDialog) awaitDialog("Current API is - MacDebug");
        ListView list = select.getListView();
        // Row 3 is checked because it is the current environment named in the title.
        assertEquals(3, list.getCheckedItemPosition());
        // Picking row 1 stores Staging, clears the refresh token and closes the dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Staging", LocalCacheManager.getApiEnvironment());
        assertEquals("", LocalCacheManager.getRefreshToken());
        assertFalse(select.isShowing());
    }
}
