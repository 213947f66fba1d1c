package com.veltedor.MyAppAPI.Services;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Utilities.AppContext;

import java.util.List;

/**
 * Geocoding through the platform's Geocoder.
 */
public class MapService {

    /**
     * Looks the address up off the main thread (the platform's listener API from Android 13 on, a
     * worker thread before) and answers on the main thread with its first match. No match, a null
     * address or a Geocoder failure give a null result with an error.
     */
    public static void getLocationFromAddress(final String address, final ApiServiceCallback<LatLng> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Geocoder geocoder = new Geocoder(AppContext.context);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> found) {
                        answer(mainHandler, found, callback);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        answer(mainHandler, null, callback);
                    }
                });
            } catch (Exception e) {
                answer(mainHandler, null, callback);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = geocoder.getFromLocationName(address, 1);
                } catch (Exception e) {
                    // reported as not found
                }
                answer(mainHandler, found, callback);
            }
        }).start();
    }

    private static void answer(Handler mainHandler, List<Address> found, final ApiServiceCallback<LatLng> callback) {
        final LatLng result = (found == null || found.isEmpty()) ? null : new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.result(result, result == null ? new ApiServiceErrorInfo(0, "NotFound", "The address could not be found.") : null);
            }
        });
    }
}
