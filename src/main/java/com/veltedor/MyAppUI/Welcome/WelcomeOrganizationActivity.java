/*
 * Shows one organization's welcome screen, built from an organization passed as JSON in the intent
 * and colored from ThemeManager.currentTheme. The name, tag line and description are set at once
 * from that copy, while the welcome picture comes from a separate images request made after the
 * organization is handed to OrganizationManager. Continue stores the organization's id through
 * LocalCacheManager and replaces the whole task with the main tabs.
 */
package com.veltedor.MyAppUI.Welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppUI.Extensions.AppCompatActivityExtension;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.Extensions.ResourceHelper;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;
import com.veltedor.MyAppUI.R;

/**
 * The organization's welcome: its welcome image, name, tag line and short description. Continue
 * records the screen as seen for this organization, so later logins skip it, and opens the main
 * tabs in a fresh task.
 */
public class WelcomeOrganizationActivity extends AppCompatActivityExtension {

    private Organization organization;
    private ImageAssetImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_organization);

        // A missing extra makes Gson return null, so the fallback below gives an empty
        // Organization and the text fields and organization.id are never read from null.
        organization = new Gson().fromJson(getIntent().getStringExtra(getString(R.string.intent_welcome_organization)), Organization.class);
        if (organization == null)
            organization = new Organization();

        imageView = (ImageAssetImageView)findViewById(R.id.imageView);
        ((TextView)findViewById(R.id.nameTextView)).setText(organization.name);
        ((TextView)findViewById(R.id.tagLineTextView)).setText(organization.tagLine);
        ((TextView)findViewById(R.id.descriptionTextView)).setText(organization.shortDescription);

        // Must come after setContentView, since applyTheme looks the views up again by id to color
        // them.
        applyTheme();

        // The images come with a separate request; the picture stays hidden if it fails or there
        // is none.
        OrganizationManager.setOrganization(organization);
        OrganizationManager.getOrganizationImages(new ApiServiceCallback<Organization>() {
            @Override
            public void result(Organization result, ApiServiceErrorInfo errorInfo) {
                // A null result, as on a failed request, skips setAsset entirely and leaves the
                // image view as the layout set it.
                if (result != null)
                    imageView.setAsset(result.welcomeImage, View.GONE);
            }
        });
    }

    /**
     * Reads the current theme once: name and description take the dark text color, the tag line
     * and the button background the accent color, and the button text the light color.
     */
    private void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;
        setBarColorsForTheme(theme);
        ((TextView)findViewById(R.id.nameTextView)).setTextColor(theme.darkTextColor);
        ((TextView)findViewById(R.id.tagLineTextView)).setTextColor(theme.accentColor);
        ((TextView)findViewById(R.id.descriptionTextView)).setTextColor(theme.darkTextColor);
        Button continueButton = (Button)findViewById(R.id.continueButton);
        ResourceHelper.setBackgroundColorForDrawable(continueButton, theme.accentColor);
        continueButton.setTextColor(theme.lightTextColor);
    }

    public void onClickContinue(View view) {
        // Keyed by the organization id as a string, so the flag applies to this organization only
        // and not to others the member belongs to.
        LocalCacheManager.setWelcomeScreenShown(String.valueOf(organization.id));
        Intent intent = new Intent(this, MainTabBarActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the main tabs cannot
        // return to this or earlier login screens; finish() also ends this activity at once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
