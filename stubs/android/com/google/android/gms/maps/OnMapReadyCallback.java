// A stand-in for the Google Maps Android API (on android.support), which no registry serves,
// written from the app's calls.
package com.google.android.gms.maps;

/** Receives the map of a {@link SupportMapFragment} once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
