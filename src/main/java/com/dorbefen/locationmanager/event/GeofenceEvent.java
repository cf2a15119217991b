/*
 * Wraps a Play Services geofencing event with the stored geofence and a location. At construction
 * it marks that location with the geofence's identifier and the transition name, so the TSLocation
 * the caller passed is itself changed.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A geofence transition: the transition, the geofence and the location it was recorded at,
 * which is marked with the geofence's identifier and action.
 */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.transition = event.getGeofenceTransition();
        this.geofence = geofence;
        this.location = location;
        location.setGeofence(geofence.getIdentifier(), getAction());
    }

    private String getAction() {
        // Only ENTER, EXIT and DWELL are named; any other code gives UNKNOWN rather than an error.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            default:
                return "UNKNOWN";
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
