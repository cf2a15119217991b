/*
 * Keeps every setting as a key of one in-memory JSONObject, loaded from a SharedPreferences string
 * on first use and written back whole after each change, so values survive a restart. Getters read
 * a key with a built-in default when it is absent or cannot be coerced to the type asked for.
 * Setters and updateWithJSONObject all go through set, which saves at once. The methods
 * synchronize on the one instance, so a reader never sees another thread's change half made.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's config: one instance per app, kept as one JSON object in SharedPreferences so that
 * it survives a restart. A key that was never set reads as its default.
 */
public class TSConfig {
    /** trackingMode: locations from LocationManager, or geofences only. */
    public static final int TRACKING_MODE_LOCATION = 1;
    public static final int TRACKING_MODE_GEOFENCE = 0;

    /** persistMode: which locations are stored; any other value stores none. */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFS = "com.dorbefen.locationmanager.config";
    private static final String KEY = "config";
    private static final String PLUGINS = "plugins";

    private static TSConfig instance;

    private final SharedPreferences prefs;
    private final JSONObject config;

    /**
     * Built from the application context; synchronized so exactly one instance owns the JSON and
     * the prefs.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A stored string that is not valid JSON is dropped and every key reads as its default
            // until the next set overwrites it.
            stored = new JSONObject(prefs.getString(KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        config = stored;
    }

    /** Stores the keys given and leaves the rest. */
    public synchronized void updateWithJSONObject(JSONObject values) {
        // Each key goes through set, so the whole config is rewritten to prefs once per key.
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            set(key, values.opt(key));
        }
    }

    private synchronized void set(String key, Object value) {
        try {
            // A null value removes the key, which then reads as its default; a non-finite number
            // makes put throw.
            config.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        // apply saves in the background, but the in-memory object has already changed, so reads
        // see the new value at once.
        prefs.edit().putString(KEY, config.toString()).apply();
    }

    public synchronized void setPluginForEvent(int plugin, String event) {
        // Read, changed and written back as one nested object, e.g. {"plugins": {"location": 3}}.
        JSONObject plugins = config.optJSONObject(PLUGINS);
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(event, plugin);
        } catch (JSONException e) {
            throw new IllegalArgumentException(event, e);
        }
        set(PLUGINS, plugins);
    }

    /** The plug-in registered for the event, 0 where none was. */
    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = config.optJSONObject(PLUGINS);
        return plugins == null ? 0 : plugins.optInt(event, 0);
    }

    public synchronized boolean getEnabled() {
        return config.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized int getTrackingMode() {
        return config.optInt("trackingMode", TRACKING_MODE_LOCATION);
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public synchronized boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean moving) {
        set("isMoving", moving);
    }

    public synchronized float getOdometer() {
        return (float) config.optDouble("odometer", 0);
    }

    public synchronized boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    public synchronized int getMaxDaysToPersist() {
        // LocationDAO.persist prunes by day only when this is above 0; the default 1 keeps about a
        // day of rows.
        return config.optInt("maxDaysToPersist", 1);
    }

    /** -1: no limit. */
    public synchronized int getMaxRecordsToPersist() {
        // LocationDAO.persist caps the row count only when this is above 0, so 0 has the same
        // effect.
        return config.optInt("maxRecordsToPersist", -1);
    }

    public synchronized boolean getAutoSync() {
        return config.optBoolean("autoSync", true);
    }

    public synchronized String getUrl() {
        return config.optString("url", "");
    }

    /**
     * Returns the stored object itself, not a copy, so a caller that changes it changes the config
     * in memory without saving; sync copies it first.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    public synchronized boolean getDebug() {
        return config.optBoolean("debug", false);
    }

    /** Decides from persistMode whether the location is stored. */
    public synchronized boolean shouldPersist(TSLocation location) {
        // Default is ALL; e.g. persistMode 1 keeps every location except geofence ones, and 0,
        // which no constant names, stores nothing.
        switch (config.optInt("persistMode", PERSIST_MODE_ALL)) {
            case PERSIST_MODE_ALL:
                return true;
            case PERSIST_MODE_LOCATION:
                return !location.isGeofence();
            case PERSIST_MODE_GEOFENCE:
                return location.isGeofence();
            default:
                return false;
        }
    }
}
