// A stand-in for the Google Maps Android API (on android.support), which no registry serves,
// written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: the target to centre on and the zoom level. Made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
