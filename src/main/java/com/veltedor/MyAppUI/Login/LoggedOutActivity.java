/*
 * Shows the signed-out start screen and starts every sign-in path from it. onCreate loads the
 * background and logo, applies the theme overlay, registers the Facebook login callback and starts
 * the version check. The version check gates auto-login: checkLoginStatus runs only when no update
 * is flagged, or after a recommended-update alert is accepted. Facebook and auto-login both hand
 * the member to LoginUtilities, together with pushIntent. pushIntent is set either by a
 * notification-click launch or by a local broadcast received while the screen is resumed.
 */
package com.veltedor.MyAppUI.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.CheckVersionModel;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.FacebookService;
import com.veltedor.MyAppAPI.Services.LoginService;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Extensions.ResourceHelper;
import com.veltedor.MyAppUI.R;

import java.util.Arrays;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class LoggedOutActivity extends AppCompatActivity {
    private Button signUpButton;
    private ImageView
            backgroundImageView,
            logoImageView;
    private FrameLayout backgroundFrameLayout;
    /**
     * clickCount and startMillis track the tap burst counted by onClickView; a startMillis of 0
     * means no burst has started yet.
     */
    private int clickCount = 0;
    private long startMillis = 0;

    /**
     * Latest push notification intent, forwarded to LoginUtilities so the screen opened after
     * login receives it; it stays null when no notification has arrived.
     */
    private Intent pushIntent;
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces the previous intent, so only the most recent notification is
            // forwarded.
            pushIntent = intent;
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The theme is set before setContentView inflates the layout; a theme set after inflation
        // would not apply to views already created.
        setTheme(R.style.MyAppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_out);

        //region Get UI Elements
        backgroundFrameLayout = (FrameLayout)findViewById(R.id.frameLayoutLoginBackground);
        backgroundImageView = (ImageView)findViewById(R.id.imageViewLoginBackground);
        logoImageView = (ImageView)findViewById(R.id.logoImageView);
        signUpButton = (Button)findViewById(R.id.signUpButton);
        //endregion
        Drawable drawable = ResourceHelper.getDrawable("main_background_image");
        backgroundImageView.setImageDrawable(drawable);

        drawable = ResourceHelper.getDrawable("org_logo_white");
        logoImageView.setImageDrawable(drawable);

        // applyTheme needs backgroundFrameLayout, so it must follow the findViewById calls.
        // setupFacebook must run before any activity result arrives, because onActivityResult uses
        // fbCallbackManager. checkVersion returns at once, and its callback may start auto-login
        // later.
        applyTheme();
        setupFacebook();
        checkVersion();

        // A launch from a tapped notification carries this action, so the launching intent is kept
        // as the pending push; a later broadcast overwrites it.
        if(getIntent().getAction() != null && getIntent().getAction().equals("push_notification_click_action")) {
            pushIntent = getIntent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the singleUse key in showHelpOverlay makes the library show the
        // overlay only the first time.
        showHelpOverlay();
    }
    @Override
    protected void onResume() {
        super.onResume();

        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        // Registered only while resumed and unregistered in onPause, so notifications broadcast
        // while the screen is paused are not captured.
        LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(pushReceiver, new IntentFilter("PushNotificationReceived"));
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    //region - Helper Functions -
    private void applyTheme() {
        ApplicationTheme applicationTheme = ThemeManager.currentTheme;
        backgroundFrameLayout.setBackgroundColor(applicationTheme.overlayColor);
    }

    /**
     * Created in setupFacebook and fed by onActivityResult; the FacebookCallback registered with
     * it runs only after a result is forwarded.
     */
    private CallbackManager fbCallbackManager;
    private void setupFacebook() {
        fbCallbackManager = CallbackManager.Factory.create();
        final AppCompatActivity currentActivity = this;
        com.facebook.login.LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // The dialog spans both the Facebook profile request and the backend
                        // login, and it is dismissed only in the innermost callback.
                        final ProgressDialog progressDialog = ProgressDialog.show(currentActivity, "Please Wait", "Loading...", true);
                        FacebookService.getUserInfo(loginResult.getAccessToken(),
                                new FacebookService.FacebookServiceCallback(){

                                    @Override
                                    public void onCompleted(String id, String name, String email, String token, FacebookRequestError error) {
                                        // The backend login is given the raw Facebook access token
                                        // string; the id, name and email from getUserInfo are not
                                        // passed on.
                                        LoginManager.loginWithFacebook(loginResult.getAccessToken().getToken(), 0,
                                                new ApiServiceCallback<Member>( ) {
                                                    @Override
                                                    public void result(final Member member, ApiServiceErrorInfo errorInfo) {
                                                        progressDialog.dismiss();
                                                        // A null member means the backend rejected the
                                                        // login; its error message is shown and the user
                                                        // stays on this screen.
                                                        if(member == null) {
                                                            new AlertDialog.Builder(LoggedOutActivity.this)
                                                                    .setTitle(AppContext.appName)
                                                                    .setPositiveButton(android.R.string.ok, null)
                                                                    .setMessage(errorInfo.errorMessage)
                                                                    .show();
                                                            return;
                                                        }

                                                        // Unlike auto-login, this path first tries the
                                                        // cached organization before falling back to the
                                                        // full organization list.
                                                        LoginUtilities.checkOrganizationAndContinueLogin(member, LoggedOutActivity.this, LoggedOutActivity.this, pushIntent);

                                                    }
                                                });
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // A Facebook error clears the SDK's login state and shows no message; a
                        // cancel does nothing.
                        com.facebook.login.LoginManager.getInstance().logOut();
                    }
                });
    }

    private void checkVersion() {
        LoginService.checkVersion(new ApiServiceCallback<CheckVersionModel>() {
            @Override
            public void result(final CheckVersionModel checkVersionModel, ApiServiceErrorInfo errorInfo) {
                // When the version check itself fails, nothing follows, and auto-login is skipped
                // as well.
                if(checkVersionModel == null) {
                    return;
                }

                // Example: isUpdateRequired true ends the process with System.exit(0) when OK is
                // tapped; only isUpdateRecommended true continues to checkLoginStatus after OK;
                // both false skips the alert.
                if(checkVersionModel.isUpdateRequired || checkVersionModel.isUpdateRecommended) {
                    new AlertDialog.Builder(LoggedOutActivity.this)
                            .setTitle(AppContext.appName)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(checkVersionModel.isUpdateRequired) {
                                        System.exit(0);
                                    } else {
                                        checkLoginStatus();
                                    }
                                }
                            })
                            .setMessage(checkVersionModel.message)
                            .show();
                    // Returning here ensures checkLoginStatus runs only from the alert's OK
                    // handler.
                    return;
                }
                checkLoginStatus();
            }
        });
    }

    private void checkLoginStatus() {
        // Auto-login needs both a non-empty cached refresh token and remember-me set; isEmpty is
        // called on the token, so a non-null string is expected.
        if(LocalCacheManager.getRefreshToken().isEmpty() || !LocalCacheManager.getRememberMe()) {
            // Do Nothing
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Please Wait", "Attempting to auto-login...", true);
            LoginManager.loginWithRefreshToken(0, new ApiServiceCallback<Member>() {

                @Override
                public void result(Member member, ApiServiceErrorInfo errorInfo) {
                    progressDialog.dismiss();
                    if(member == null) {
                        new AlertDialog.Builder(LoggedOutActivity.this)
                                .setTitle(AppContext.appName)
                                .setPositiveButton(android.R.string.ok, null)
                                .setMessage("There was a problem with auto-login. Please Sign In again.")
                                .show();
                        return;
                    }

                    // Auto-login skips the cached-organization check and always fetches the
                    // organization list.
                    LoginUtilities.getOrganizationsAndNavigate(member, LoggedOutActivity.this, LoggedOutActivity.this, pushIntent);
                }
            });
        }
    }
    //endregion

    //region - Activity Overrides -
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwarding the result lets the Facebook SDK finish its login flow and call the callback
        // registered in setupFacebook.
        fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }
    //endregion

    //region - On Click Events -
    public void onClickLoginWithEmail(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void onClickSignInWithFacebook(View view) {
        // The login result returns through onActivityResult to fbCallbackManager and then to the
        // FacebookCallback.
        com.facebook.login.LoginManager.getInstance()
                .logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void onClickSignUp(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    // Five taps within three seconds open the API environment prompt
    public void onClickView(View view) {
        long currentMillis = System.currentTimeMillis();
        // The three-second window is measured from the first tap of the burst. Example: taps at 0,
        // 500, 1000, 1500 and 2000 ms give a count of 5 and open the prompt; a tap at 3500 ms
        // restarts the count at 1.
        if(this.startMillis == 0 || currentMillis - this.startMillis > 3000) {
            this.startMillis = currentMillis;
            this.clickCount = 1;
            return;
        }

        this.clickCount++;
        if(this.clickCount < 5) {
            return;
        }

        SelectApiEnvironment.promptUser(this);
    }
    //endregion

    private void showHelpOverlay() {
        // The showcase highlights the sign-up button and is dismissed by any touch.
        new MaterialShowcaseView.Builder(this)
                .setTarget(signUpButton)
                .setDismissOnTouch(true)
                .setContentText(AppContext.getResourceString(R.string.sign_up_help_overlay))
                .singleUse("LoggedOutActivity.SignUpButton2")
                .show();
    }

}
