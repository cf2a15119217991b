/*
 * Models a circular region with the transitions it reports, made only through Builder, whose build
 * checks the identifier, radius, coordinates and transitions. toJson and fromJson turn it into the
 * stored row and back, and fromJson goes through build again, so a stored row that breaks a rule
 * is rejected on read. toGeofence makes the Play Services geofence for registration, with the
 * identifier as its request id, so later removal by identifier matches.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence that the SDK stores and has Play Services monitor.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * May be null: toJson then leaves the key out, and fromJson's optJSONObject reads its absence
     * back as null.
     */
    private final JSONObject extras;

    /** Thrown by {@link Builder#build()} for a geofence that cannot be monitored. */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The Play Services geofence to register. */
    public Geofence toGeofence() {
        // Bit flags OR-ed together; e.g. entry and exit on with dwell off gives ENTER | EXIT = 1 |
        // 2 = 3.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // NEVER_EXPIRE keeps monitoring until it is removed; loiteringDelay only matters when
        // DWELL is among the transitions.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * put throws only for a non-finite number, which build has already ruled out, so the exception
     * is rethrown unchecked.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("radius", radius)
                    .put("notifyOnEntry", notifyOnEntry)
                    .put("notifyOnExit", notifyOnExit)
                    .put("notifyOnDwell", notifyOnDwell)
                    .put("loiteringDelay", loiteringDelay)
                    .put("extras", extras);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads back what {@link #toJson()} wrote. */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        // The getters throw JSONException for a missing or mistyped key, so every field except
        // extras is required.
        Builder builder = new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"));
        builder.setExtras(json.optJSONObject("extras"));
        // Runs the same checks as for a new geofence.
        return builder.build();
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Defaults: entry and exit on, dwell off, no loitering delay.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Takes a Boolean, so passing null throws NullPointerException on unboxing.
         */
        public Builder setNotifyOnEntry(Boolean notify) {
            this.notifyOnEntry = notify;
            return this;
        }

        public Builder setNotifyOnExit(Boolean notify) {
            this.notifyOnExit = notify;
            return this;
        }

        public Builder setNotifyOnDwell(Boolean notify) {
            this.notifyOnDwell = notify;
            return this;
        }

        public Builder setLoiteringDelay(Integer delay) {
            this.loiteringDelay = delay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Negated so that NaN fails along with 0 and negative radii.
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + ": radius must be above 0, not " + radius);
            }
            // The negated range tests also reject NaN; e.g. latitude 91 or longitude -181 fails.
            if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180)) {
                throw new Exception("Geofence " + identifier + ": no such place " + latitude + "," + longitude);
            }
            // At least one transition must be reported.
            if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                throw new Exception("Geofence " + identifier + ": notifies on no transition");
            }
            return new TSGeofence(this);
        }
    }
}
