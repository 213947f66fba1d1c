// A stand-in for the Google Maps Android API (on android.support), which no registry serves,
// written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map's state: camera target, markers and the my-location flag. Nothing is drawn;
 * the getters let a reader (or a test) see what the app asked for.
 */
public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    /** Moves the camera to the update's target (at once: there is no animation to show). */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /** Adds a marker with the options' position and title. */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The camera's target, or null before the first camera update. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The markers added so far, oldest first. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
