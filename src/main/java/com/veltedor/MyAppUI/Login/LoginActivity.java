/*
 * Runs the log in screen's two requests. onCreate fills the email and remember-me box from
 * LocalCacheManager and keeps the opening intent only when its action marks a notification tap.
 * Each click handler checks its field, shows a blocking progress dialog, calls LoginManager and,
 * in the callback, dismisses the dialog before reporting through showMessage. A logged-in member
 * is handed to LoginUtilities along with pushIntent. The views and pushIntent are set in onCreate,
 * so the click handlers rely on it having run first.
 */
package com.veltedor.MyAppUI.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Extensions.AppCompatActivityExtension;
import com.veltedor.MyAppUI.R;

/**
 * Email and password log in, with remember-me and a password reset. A successful login continues
 * through LoginUtilities, carrying the push intent this screen was opened with.
 */
public class LoginActivity extends AppCompatActivityExtension {
    private EditText emailEditText;
    private EditText passwordEditText;
    private CheckBox rememberMeCheckBox;

    /**
     * This screen's intent when a tapped notification opened it, else null.
     */
    private Intent pushIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setBarColorsForTheme(ThemeManager.currentTheme);
        setTitle(R.string.log_in);

        emailEditText = (EditText)findViewById(R.id.emailEditText);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        rememberMeCheckBox = (CheckBox)findViewById(R.id.rememberMeCheckBox);

        // Prefills the last email saved, which SignUpActivity stores after a successful sign up.
        emailEditText.setText(LocalCacheManager.getEmail());
        rememberMeCheckBox.setChecked(LocalCacheManager.getRememberMe());

        // Comparing from the literal side keeps an intent with no action from throwing; such an
        // intent leaves pushIntent null.
        if ("push_notification_click_action".equals(getIntent().getAction())) {
            pushIntent = getIntent();
        }
    }

    public void onClickLogin(View view) {
        // The email is trimmed, so an address of only spaces counts as empty, but the password is
        // taken exactly as typed.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.login_missing_fields));
            return;
        }

        // Stored before the login, so auto-login on the next start follows the box.
        LocalCacheManager.setRememberMe(rememberMeCheckBox.isChecked());

        // Indeterminate and shown before the request; every path through the callback dismisses it
        // first.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.logging_in), true);
        LoginManager.login(email, password, 0, new ApiServiceCallback<Member>() {
            @Override
            public void result(Member member, ApiServiceErrorInfo errorInfo) {
                progressDialog.dismiss();
                // A null member means failure; with no error info or an empty message the generic
                // login error is shown instead.
                if (member == null) {
                    // e.g. a wrong password; the server's message says which.
                    showMessage(errorInfo == null || ApiUtilities.isStringNullOrEmpty(errorInfo.errorMessage) ? getString(R.string.login_error) : errorInfo.errorMessage);
                    return;
                }
                LoginUtilities.checkOrganizationAndContinueLogin(member, LoginActivity.this, LoginActivity.this, pushIntent);
            }
        });
    }

    /**
     * Asks the server to email a reset link to the address typed in the email field.
     */
    public void onClickForgotPassword(View view) {
        // Final so the callback can put the address into the confirmation text.
        final String email = emailEditText.getText().toString().trim();
        if (email.isEmpty()) {
            showMessage(getString(R.string.forgot_password_missing_email));
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.loading), true);
        LoginManager.forgotPassword(email, new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                progressDialog.dismiss();
                // Success is read from a null errorInfo alone; the returned object is not looked
                // at.
                showMessage(errorInfo == null ? getString(R.string.forgot_password_sent, email) : errorInfo.errorMessage);
            }
        });
    }

    /**
     * An alert titled with the app name whose OK button only closes it.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(AppContext.appName)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(message)
                .show();
    }
}
