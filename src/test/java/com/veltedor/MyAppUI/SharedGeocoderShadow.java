package com.veltedor.MyAppUI;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The platform geocoder with one answer for every instance (Robolectric's own shadow keeps its
 * answers per instance, and the app makes a new Geocoder for each look-up). Without a set answer
 * no address is found.
 */
@Implements(Geocoder.class)
public class SharedGeocoderShadow {
    static final List<String> queries = new ArrayList<>();
    private static Address answer;

    /** The next look-ups find this point. */
    static void answer(double latitude, double longitude) {
        answer = new Address(Locale.US);
        answer.setLatitude(latitude);
        answer.setLongitude(longitude);
    }

    static void reset() {
        answer = null;
        queries.clear();
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        queries.add(name);
        List<Address> found = new ArrayList<>();
        if (answer != null) found.add(answer);
        listener.onGeocode(found);
    }
}
