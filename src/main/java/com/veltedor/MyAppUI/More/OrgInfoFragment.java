/*
 * Shows the current organization's profile screen: logo, name, description, photo, main-location
 * address, website, phone, opening hours and a map marker. onCreateView binds the views and
 * colours them from the current theme. It then starts an organization fetch whose callback
 * requests images, fills the views and calls updateLocationInfo. The map arrives separately
 * through onMapReady, so the fields map and mainLocation are shared by two independent
 * asynchronous paths, and updateMapPosition is called from both. Location permission is checked
 * when the map is ready; if it is missing it is requested, and the answer is handled in
 * onRequestPermissionsResult.
 */
package com.veltedor.MyAppUI.More;

import android.net.Uri;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.OrganizationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.Organization;
import com.veltedor.MyAppAPI.Models.OrganizationLocation;
import com.veltedor.MyAppAPI.Services.MapService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.PermissionsHelper;
import com.veltedor.MyAppUI.Extensions.ImageAssetImageView;
import com.veltedor.MyAppUI.Locations.HoursView;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;
import com.veltedor.MyAppUI.Welcome.WelcomeOrganizationActivity;

public class OrgInfoFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Camera zoom used when centring on the geocoded main location; it is static and not final, so
     * one value is shared by every instance.
     */
    private static float ZOOM_LEVEL = 13;

    private View mapConstraintLayout;
    /**
     * Null until onMapReady runs; updateMapPosition checks it so geocoding waits until a map
     * exists.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private Button getDirectionsButton;
    private ImageAssetImageView orgLogoImageView;
    private TextView nameTextView;
    private TextView addressTextView;
    private Button orgWebsiteButton;
    private View phoneLayout;
    private TextView phoneIcon;
    private TextView phoneNumberTextView;
    private View welcomeLayout;
    private TextView welcomeIcon;
    private TextView welcomeTextView;
    private TextView descriptionTextView;
    private View separator;
    private HoursView hoursLayout;
    /**
     * Stays null until the organization loads, and also when the organization has no main
     * location; updateMapPosition treats null as nothing to place yet.
     */
    private OrganizationLocation mainLocation = null;
    private ImageAssetImageView orgImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_organization_info, container, false);

        mapConstraintLayout = view.findViewById(R.id.mapConstraintLayout);
        // The map is a child fragment declared in the inflated layout, so it is looked up through
        // the child fragment manager; getMapAsync calls onMapReady later, which may happen before
        // or after the organization data arrives.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        getDirectionsButton = (Button) view.findViewById(R.id.getDirectionsButton);
        orgLogoImageView = (ImageAssetImageView) view.findViewById(R.id.orgLogoImageView);
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        addressTextView = (TextView) view.findViewById(R.id.addressTextView);
        orgWebsiteButton = (Button) view.findViewById(R.id.orgWebsiteButton);
        phoneLayout = view.findViewById(R.id.phoneLayout);
        phoneIcon = (TextView) view.findViewById(R.id.phoneIcon);
        phoneNumberTextView = (TextView) view.findViewById(R.id.phoneNumberTextView);
        welcomeLayout = view.findViewById(R.id.welcomeLayout);
        welcomeIcon = (TextView) view.findViewById(R.id.welcomeIcon);
        welcomeTextView = (TextView) view.findViewById(R.id.welcomeTextView);
        descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        separator = view.findViewById(R.id.separator);
        hoursLayout = (HoursView) view.findViewById(R.id.hoursLayout);
        orgImageView = (ImageAssetImageView) view.findViewById(R.id.orgImageView);

        // Hands the whole inflated tree and the icon font from assets to FontManager, which the
        // phone and welcome icon text views rely on.
        FontManager.markAsIconContainer(view, FontManager.getTypeface(getContext(), "fonts/fontello.ttf"));

        // The theme is applied before loading starts, so accent colours are already set when the
        // asynchronous callbacks fill the views.
        applyTheme();
        loadOrgInfo();

        return view;
    }

    /**
     * Only the tappable parts (buttons, phone row, welcome row) take the theme accent colour; the
     * other views keep the colours from the layout.
     */
    private void applyTheme() {
        ApplicationTheme theme = ThemeManager.currentTheme;

        getDirectionsButton.setTextColor(theme.accentColor);
        orgWebsiteButton.setTextColor(theme.accentColor);
        phoneIcon.setTextColor(theme.accentColor);
        phoneNumberTextView.setTextColor(theme.accentColor);
        welcomeIcon.setTextColor(theme.accentColor);
        welcomeTextView.setTextColor(theme.accentColor);
    }

    /**
     * Chains two requests, first the organization and then its images. The views are filled only
     * in the inner callback, which uses the organization captured from the outer callback whatever
     * the second request returns.
     */
    private void loadOrgInfo() {
        // Kept so the nested anonymous callback can reach updateLocationInfo on this fragment.
        final OrgInfoFragment self = this;
        OrganizationManager.getOrganization(true, new ApiServiceCallback<Organization>() {
            @Override
            public void result(final Organization organization, ApiServiceErrorInfo error) {
                // Nothing is shown while no organization is known.
                if (organization == null) return;
                OrganizationManager.getOrganizationImages(new ApiServiceCallback<Organization>() {
                    @Override
                    public void result(Organization result, ApiServiceErrorInfo error) {
                        orgLogoImageView.setAsset(organization.logo, 4);

                        nameTextView.setText(organization.name);
                        descriptionTextView.setText(organization.longDescription);
                        orgImageView.setAsset(organization.photo, 8);

                        welcomeLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Acts only on ACTION_UP; other actions return false so the view's
                                // own touch handling still sees them, and the up event is consumed
                                // with true.
                                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                                    return false;
                                }

                                // The same tap is logged twice, once with plain strings and once
                                // with the typed action and info-type values.
                                StatisticsManager.logEvent("Organization Info Requested", "Information Type", "Welcome Screen");

                                StatisticsManager.logEvent(StatisticsManager.ActionType.OrgInfoRequested, StatisticsManager.OrgInfoType.WelcomeScreen.getValue());

                                Intent intent = new Intent(getActivity(), WelcomeOrganizationActivity.class);
                                // The organization travels to the welcome activity as a Gson JSON
                                // string under a key from string resources, so the receiver has to
                                // parse it back into the same model.
                                intent.putExtra(getString(R.string.intent_welcome_organization), new Gson().toJson(organization));
                                startActivity(intent);
                                return true;
                            }
                        });

                        self.updateLocationInfo(organization);
                    }
                });
            }
        }, null);
    }

    /**
     * Runs once the organization and its images are back. It stores the main location, starts map
     * positioning, and then either hides every location-dependent view or fills in address,
     * website, directions, phone and hours.
     */
    private void updateLocationInfo(final Organization organization) {
        mainLocation = organization.getMainLocation();
        // Called right after mainLocation is set, so the marker is placed now if the map is
        // already ready; otherwise onMapReady does it later.
        updateMapPosition();
        // Final so the directions listener can capture it. It holds the on-screen address from
        // getFullAddressString(true), while geocoding uses the false form.
        final String fullAddress;

        // No main location for organization
        if (mainLocation == null) {
            // GONE takes the map block out of the layout, whereas the other views use INVISIBLE
            // and keep their space.
            mapConstraintLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.INVISIBLE);
            hoursLayout.setVisibility(View.INVISIBLE);
            separator.setVisibility(View.INVISIBLE);
            getDirectionsButton.setVisibility(View.INVISIBLE);
            orgWebsiteButton.setVisibility(View.INVISIBLE);
            addressTextView.setText(R.string.location_not_available);
            return;
        }

        fullAddress = mainLocation.getFullAddressString(true);
        addressTextView.setText(fullAddress);

        // When the URL is null or empty the button is only hidden and never gets a listener.
        if (!ApiUtilities.isStringNullOrEmpty(organization.webSiteUrl)) {
            orgWebsiteButton.setText(organization.webSiteUrl);
            orgWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    StatisticsManager.logEvent("Organization Info Requested", "Information Type", "Website");

                    StatisticsManager.logEvent(StatisticsManager.ActionType.OrgInfoRequested, StatisticsManager.OrgInfoType.Website.getValue());

                    LauncherUtilities.openUrl(getActivity(), organization.webSiteUrl);
                }
            });
        }
        else {
            orgWebsiteButton.setVisibility(View.INVISIBLE);
        }


        // The listener is attached even while the button may be hidden; updateMapPosition shows it
        // only after the address geocodes.
        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StatisticsManager.logEvent("Organization Info Requested", "Information Type", "Directions");

                // mainLocation is read from the field at click time, not captured when the
                // listener is created.
                StatisticsManager.logEvent(StatisticsManager.ActionType.OrgInfoRequested, StatisticsManager.OrgInfoType.Directions.getValue(), "LocationId", String.valueOf(mainLocation.id));

                // Opens a maps search for the same address text shown on screen, encoded for the
                // query.
                LauncherUtilities.openUrl(getActivity(), "http://maps.google.co.in/maps?q=" + Uri.encode(fullAddress));
            }
        });

        // A missing phone number hides the row but keeps its space, matching the other INVISIBLE
        // cases.
        if (ApiUtilities.isStringNullOrEmpty(mainLocation.phoneNumber)) {
            phoneLayout.setVisibility(View.INVISIBLE);
        }
        else {
            phoneNumberTextView.setText(mainLocation.phoneNumber);
            phoneLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    StatisticsManager.logEvent("Organization Info Requested", "Information Type", "Phone");

                    StatisticsManager.logEvent(StatisticsManager.ActionType.OrgInfoRequested, StatisticsManager.OrgInfoType.Phone.getValue());

                    // The number is read from the field at tap time, after the same up-only check
                    // used for the welcome row.
                    LauncherUtilities.callNumber(getActivity(), mainLocation.phoneNumber);

                    return true;
                }
            });
        }

        // Reached only when a main location exists, because the early return above skips it.
        hoursLayout.setHours(mainLocation.hours);
    }

    /**
     * The lint warning is suppressed because setMyLocationEnabled is reached only after the
     * permission check. With permission granted, the user's position is shown and the marker is
     * placed. Otherwise permission is requested, and positioning is left to
     * onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (ActivityCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            updateMapPosition();
            return;
        }

        // Requested through the fragment, so the answer returns to this fragment's
        // onRequestPermissionsResult with this request code.
        requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PermissionsHelper.REQUEST_LOCATION_PERMISSION_CODE);
    }
    
    /**
     * Returns until both the map and the main location exist, so whichever of onMapReady and
     * updateLocationInfo comes first does nothing, and the second geocodes the address from
     * getFullAddressString(false).
     */
    private void updateMapPosition() {
        if (mainLocation == null || map == null) {
            return;
        }

        final String address = mainLocation.getFullAddressString(false);

        MapService.getLocationFromAddress(address, new ApiServiceCallback<LatLng>() {
            @Override
            public void result(LatLng latLng, ApiServiceErrorInfo error) {

                // A failed or empty geocode hides the map and the directions button even when the
                // location has an address.
                if (error != null || latLng == null) {
                    getDirectionsButton.setVisibility(View.INVISIBLE);
                    mapConstraintLayout.setVisibility(View.GONE);
                    return;
                }

                getDirectionsButton.setVisibility(View.VISIBLE);
                mapConstraintLayout.setVisibility(View.VISIBLE);

                // The camera and the marker use the same geocoded point, so after the animation
                // the marker sits at the map centre.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL));
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(mainLocation.name));
            }
        });

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

        // Answers to any other request code are ignored here.
        if (requestCode != PermissionsHelper.REQUEST_LOCATION_PERMISSION_CODE) {
            return;
        }

        // The result arrays are empty when the request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Positioning runs whether or not permission was granted, because placing the
        // organization's marker does not need the user's own location.
        updateMapPosition();
    }
}
