/*
 * Wraps one Android Location with the detected activity and the provider, and renders them as the
 * nested JSON that TrackingService posts and stores. setGeofence may be called after construction
 * to tag the fix with a geofence transition, and toJson then adds a "geofence" object. The
 * geofence tests read that object back from stored rows.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: Android's Location with its extras as they are, the activity at the
 * time, the provider and, for a geofence transition, the geofence and its action.
 */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    /**
     * These two fields are the only mutable state, and they stay null until setGeofence is called.
     */
    private String geofenceIdentifier;
    private String geofenceAction;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // The provider is taken from the Location itself, whereas the four-argument form lets
        // TrackingService pass the provider it asked for.
        this(context, location, activity, location.getProvider());
    }

    /** Marks the location as recorded by a transition of the geofence. */
    public void setGeofence(String identifier, String action) {
        geofenceIdentifier = identifier;
        geofenceAction = action;
    }

    public boolean isGeofence() {
        // Only the identifier decides this, so a transition set with a null identifier is not
        // treated as a geofence.
        return geofenceIdentifier != null;
    }

    /** The JSON that is stored and synced. */
    public JSONObject toJson() {
        // Both location and activity must be non-null here, because every field is read
        // unconditionally. The result looks like {"timestamp", "coords":{latitude, longitude,
        // accuracy, altitude, speed, heading}, "provider", "activity":{type, confidence}} plus
        // optional "extras" and "geofence".
        try {
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("altitude", location.getAltitude())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing());
            JSONObject json = new JSONObject()
                    .put("timestamp", location.getTime())
                    .put("coords", coords)
                    .put("provider", provider)
                    .put("activity", new JSONObject()
                            .put("type", activity.getType())
                            .put("confidence", activity.getConfidence()));
            // The extras key is written only when the Location carries a Bundle, so a fix without
            // extras has no "extras" key at all.
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject jsonExtras = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap turns arrays, collections and maps into JSON values and returns null
                    // for what it cannot convert; putting null drops that key.
                    jsonExtras.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", jsonExtras);
            }
            if (isGeofence()) {
                json.put("geofence", new JSONObject()
                        .put("identifier", geofenceIdentifier)
                        .put("action", geofenceAction));
            }
            return json;
        } catch (JSONException e) {
            // put raises JSONException for a NaN or infinite number, and it is rethrown unchecked
            // so that toJson and toString need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "TSLocation " + toJson();
    }
}
