/*
 * Validates the sign-up form and sends one of two register requests through LoginManager.
 * onClickSignUp requires an email and password, shows a blocking progress dialog and builds one
 * callback shared by both requests; the first and last name fields decide which request is sent.
 * The callback dismisses the dialog, then shows either the error, leaving the form open, or a
 * success message that closes the screen once dismissed, after saving the email for the log in
 * screen.
 */
package com.veltedor.MyAppUI.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Services.GenericJsonSerializableObject;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Extensions.AppCompatActivityExtension;
import com.veltedor.MyAppUI.R;

/**
 * Creates an account. With a first and last name the account is also added to the organization
 * (with the optional phone and postcode); otherwise only the login is created. On success the
 * screen closes back to the logged-out screen.
 */
public class SignUpActivity extends AppCompatActivityExtension {
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private EditText postcodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setBarColorsForTheme(ThemeManager.currentTheme);
        setTitle(R.string.sign_up);

        emailEditText = (EditText)findViewById(R.id.emailEditText);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        firstNameEditText = (EditText)findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText)findViewById(R.id.lastNameEditText);
        phoneEditText = (EditText)findViewById(R.id.phoneEditText);
        postcodeEditText = (EditText)findViewById(R.id.postcodeEditText);
    }

    public void onClickSignUp(View view) {
        // Final because the callback saves it; trimmed like the names, while the password below
        // keeps any spaces.
        final String email = text(emailEditText);
        String password = passwordEditText.getText().toString();
        String firstName = text(firstNameEditText);
        String lastName = text(lastNameEditText);
        // Only email and password are required here; missing names switch to the login-only
        // request below.
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.login_missing_fields), false);
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.signing_up), true);
        // Both register requests report through this one callback, so success and failure look the
        // same to the user whichever was sent.
        ApiServiceCallback<GenericJsonSerializableObject> callback = new ApiServiceCallback<GenericJsonSerializableObject>() {
            @Override
            public void result(GenericJsonSerializableObject result, ApiServiceErrorInfo errorInfo) {
                progressDialog.dismiss();
                // Any errorInfo is a failure; an empty message falls back to the generic sign-up
                // error and the screen stays open for another try.
                if (errorInfo != null) {
                    showMessage(ApiUtilities.isStringNullOrEmpty(errorInfo.errorMessage) ? getString(R.string.sign_up_error) : errorInfo.errorMessage, false);
                    return;
                }
                // The log in screen fills in the last email.
                LocalCacheManager.setEmail(email);
                // true makes closing this dialog finish the activity.
                showMessage(getString(R.string.sign_up_success), true);
            }
        };

        // Both names must be non-empty after trimming: first name "Ann" with a blank last name
        // sends registerUser, and the phone and postcode are then not sent.
        if (!firstName.isEmpty() && !lastName.isEmpty())
            LoginManager.registerAndAddUser(email, password, firstName, lastName, text(phoneEditText), text(postcodeEditText), callback);
        else
            LoginManager.registerUser(email, password, callback);
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * With finishAfter, closing the dialog closes this screen as well.
     */
    private void showMessage(String message, final boolean finishAfter) {
        // The dismiss listener runs however the dialog closes, by OK, back or a tap outside, so a
        // success always ends the screen.
        new AlertDialog.Builder(this)
                .setTitle(AppContext.appName)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(message)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finishAfter)
                            finish();
                    }
                })
                .show();
    }
}
