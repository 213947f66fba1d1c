/*
 * Lists the organizations received as JSON in the intent and, on a tap, logs in again with the
 * refresh token for that organization behind a progress dialog. Success applies the organization's
 * theme colors and hands off to LoginUtilities together with the notification intent, if this
 * screen was opened from one; failure shows an alert with the server's message or a generic login
 * error. The organizations, the row names and the adapter share one order, so a tapped position
 * indexes the list directly.
 */
package com.veltedor.MyAppUI.Welcome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppUI.Extensions.AppCompatActivityExtension;
import com.veltedor.MyAppUI.Login.LoginUtilities;
import com.veltedor.MyAppUI.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a member of several organizations pick one. The list arrives as JSON in the intent; the
 * pick renews the login for that organization, takes on its theme and goes on to its welcome
 * screen or the main tabs.
 */
public class WelcomeSelectActivity extends AppCompatActivityExtension {

    /**
     * Set once in onCreate and never null afterwards; the rows are built from it in the same
     * order.
     */
    private List<Organization> organizations;
    /**
     * This screen's intent when it carries a tapped notification, else null.
     */
    private Intent pushIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_select);
        setBarColorsForTheme(ThemeManager.currentTheme);

        String json = getIntent().getStringExtra(getString(R.string.intent_select_organization));
        // The TypeToken keeps the element type; with a raw List Gson would build maps instead of
        // Organization objects. A missing extra skips Gson, and both that and a JSON null end as
        // an empty list below.
        organizations = (json == null) ? null : new Gson().<List<Organization>>fromJson(json, new TypeToken<List<Organization>>() {}.getType());
        if (organizations == null)
            organizations = new ArrayList<>();

        // Only this exact action marks a notification tap; any other launch leaves pushIntent
        // null.
        if ("push_notification_click_action".equals(getIntent().getAction())) {
            pushIntent = getIntent();
        }

        ((TextView)findViewById(R.id.titleTextView)).setText(getString(R.string.select_organization, AppContext.organizationType));

        // Names are added in list order so that onItemClick's position maps straight back to
        // organizations.get(position).
        List<String> names = new ArrayList<>();
        for (Organization organization : organizations)
            names.add(organization.name);
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOrganization(organizations.get(position));
            }
        });
    }

    private void selectOrganization(final Organization organization) {
        // This overload is indeterminate and not cancelable, so further taps are blocked until the
        // callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.logging_in), true);
        LoginManager.loginWithRefreshToken(organization.id, new ApiServiceCallback<Member>() {
            @Override
            public void result(Member member, ApiServiceErrorInfo errorInfo) {
                // Dismissed before checking the outcome, so the dialog goes away on success and
                // failure alike.
                progressDialog.dismiss();
                if (member == null) {
                    // The message falls back to the generic login error when errorInfo is null or
                    // its message is null or empty.
                    new AlertDialog.Builder(WelcomeSelectActivity.this)
                            .setTitle(AppContext.appName)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(errorInfo == null || ApiUtilities.isStringNullOrEmpty(errorInfo.errorMessage) ? getString(R.string.login_error) : errorInfo.errorMessage)
                            .show();
                    return;
                }
                // An organization without a theme passes null, which restores the default theme.
                ThemeManager.setCurrentThemeFromDictionary(organization.theme == null ? null : organization.theme.colors);
                // Runs only on success and after the theme is set, so a welcome screen reading
                // ThemeManager.currentTheme in its onCreate gets this organization's colors.
                LoginUtilities.showWelcomeOrContentScreen(WelcomeSelectActivity.this, organization, pushIntent);
            }
        });
    }
}
