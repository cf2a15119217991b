/*
 * Wraps Android's LocationManager to pick which location provider TrackingService should use.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * What the SDK asks of Android's LocationManager.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        // Each call builds a fresh wrapper, so no state is shared between callers.
        return new TSLocationManager(context);
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The provider in use: GPS where it is on, else the network's; null when both are off. */
    public String getCurrentLocationProvider() {
        // GPS wins whenever it is enabled. For example, with GPS off and network on, the result is
        // "network".
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }
}
