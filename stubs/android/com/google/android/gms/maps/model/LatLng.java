// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.LatLng, which is not
// served for android.support (play-services-maps 17 is built on AndroidX).
package com.google.android.gms.maps.model;

/**
 * A geographic position in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
