/*
 * Shows one organization location: its name, address, description, a tappable phone row, hours,
 * and a map with a marker and a directions button. The caller must set the public location field
 * before the view is created, because onCreateView reads it at once. The map loads asynchronously.
 * onMapReady either enables the my-location layer and geocodes the address, or asks for
 * permission, and onRequestPermissionsResult geocodes whatever the answer. The geocoding callback
 * chooses between showing the directions button and showing the bad-location message.
 */
package com.veltedor.MyAppUI.Locations;

import android.net.Uri;
import android.Manifest;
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
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.MyAppAPI.Managers.ThemeManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.ApplicationTheme;
import com.veltedor.MyAppAPI.Models.OrganizationLocation;
import com.veltedor.MyAppAPI.Services.MapService;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.AppContext;
import com.veltedor.MyAppAPI.Utilities.PermissionsHelper;
import com.veltedor.MyAppUI.R;
import com.veltedor.MyAppUI.Utilities.FontManager;
import com.veltedor.MyAppUI.Utilities.LauncherUtilities;

public class LocationDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * LocationsListItem assigns this before adding the fragment. onCreateView and the map
     * callbacks read it.
     */
    public OrganizationLocation location;
    private static float ZOOM_LEVEL = 13;

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private TextView nameTextView;
    private TextView addressTextView;
    private TextView descriptionTextView;
    private TextView phoneNumberTextView;
    private TextView badLocationTextView;
    private TextView phoneIcon;
    private Button getDirectionsButton;
    private View phoneLayout;
    private HoursView hoursLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_details, container, false);
        // The map fragment is declared in the layout, so it is found through the child fragment
        // manager. getMapAsync calls onMapReady later, and map stays null until then.
        mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        getDirectionsButton = (Button)rootView.findViewById(R.id.getDirectionsButton);
        badLocationTextView = (TextView)rootView.findViewById(R.id.badLocationTextView);
        nameTextView = (TextView)rootView.findViewById(R.id.nameTextView);
        addressTextView = (TextView)rootView.findViewById(R.id.addressTextView);
        descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
        phoneLayout = rootView.findViewById(R.id.phoneLayout);
        phoneIcon = (TextView)rootView.findViewById(R.id.phoneIcon);
        phoneNumberTextView = (TextView)rootView.findViewById(R.id.phoneNumberTextView);
        hoursLayout = (HoursView)rootView.findViewById(R.id.hoursLayout);

        // Apply the icon font.
        FontManager.markAsIconContainer(rootView, FontManager.getTypeface(AppContext.context, "fonts/fontello.ttf"));

        nameTextView.setText(location.name);
        addressTextView.setText(location.getFullAddressString(false));
        descriptionTextView.setText(location.locationText);

        // The phone row is shown only when there is a number; otherwise it is removed from the
        // layout.
        if (!ApiUtilities.isStringNullOrEmpty(location.phoneNumber)) {
            phoneNumberTextView.setText(location.phoneNumber);
            phoneLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP places the call. Other actions return false, so they fall
                    // through to the view's own touch handling.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    LauncherUtilities.callNumber(getActivity(), location.phoneNumber);
                    return true;
                }
            });
        }
        else {
            phoneLayout.setVisibility(View.GONE);
        }

        // setHours hides the hours view itself when the list is null or empty.
        hoursLayout.setHours(location.hours);

        // Runs after the lookups above because it colours those views.
        applyTheme();
        return rootView;
    }

    /**
     * Applies the current theme to the UI for this fragment.
     */
    private void applyTheme() {
        // Colours are read once, when the view is created. A later theme change shows only after
        // the view is created again.
        ApplicationTheme theme = ThemeManager.currentTheme;

        nameTextView.setTextColor(theme.darkTextColor);
        addressTextView.setTextColor(theme.darkTextColor);
        descriptionTextView.setTextColor(theme.mediumTextColor);

        phoneIcon.setTextColor(theme.iconColor);
        phoneNumberTextView.setTextColor(theme.iconColor);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // setMyLocationEnabled needs fine location permission. If it is already granted, geocoding
        // starts now. Otherwise it waits for onRequestPermissionsResult, which
        // Fragment.requestPermissions routes back to this fragment.
        if (ActivityCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            updateMapPosition();
        }
        else {
            // Request the user's permission to use their location.
            this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PermissionsHelper.REQUEST_LOCATION_PERMISSION_CODE);
        }
    }

    /**
     * Updates the map to show the current selected location.
     */
    private void updateMapPosition() {
        // Move the map to the location given.
        MapService.getLocationFromAddress(location.getFullAddressString(false), new ApiServiceCallback<LatLng>() {
            @Override
            public void result(LatLng result, ApiServiceErrorInfo error) {
                // Both checks must pass. A result that comes with an error, or no result without
                // an error, counts as a failed lookup.
                if (result != null && error == null) {
                    // A valid location was found, enable the get directions button and move the map.

                    getDirectionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap logs two events: one with free-text names and one with the
                            // enum action and type plus the location id.
                            StatisticsManager.logEvent("Organization Info Requested", "Information Type", "Location Directions", "Location", location.name);
                            StatisticsManager.logEvent(StatisticsManager.ActionType.OrgInfoRequested, StatisticsManager.OrgInfoType.Directions.getValue(), "LocationId", String.valueOf(location.id));
                            // The address is URI-encoded so that spaces and commas survive as the
                            // query of the maps search URL.
                            LauncherUtilities.openUrl(getActivity(), "http://maps.google.co.in/maps?q=" + Uri.encode(location.getFullAddressString(false)));
                        }
                    });
                    getDirectionsButton.setVisibility(View.VISIBLE);
                    // INVISIBLE, unlike GONE, keeps the message's space reserved in the layout.
                    badLocationTextView.setVisibility(View.INVISIBLE);

                    // The camera animates to the geocoded point at zoom 13, and a marker titled
                    // with the location name is placed there.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(result, ZOOM_LEVEL));
                    map.addMarker(new MarkerOptions().position(result).title(location.name));
                }
                else {
                    // An invalid location was found, hide the get directions button and show the error view.
                    getDirectionsButton.setVisibility(View.INVISIBLE);
                    badLocationTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code sent from onMapReady is handled here.
        if (requestCode == PermissionsHelper.REQUEST_LOCATION_PERMISSION_CODE) {
            // An empty grantResults array, which is what a cancelled request returns, counts as
            // denied. map is already set, because the request is only made from onMapReady.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }

            // Update the map position even if the user doesn't grant this app permission to access its location.
            // This will show an appropriate message to them in the event that the location can't be found.
            updateMapPosition();
        }
    }
}
