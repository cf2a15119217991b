/*
 * Builds the JSON for a location about to be stored by taking the location's JSON and writing each
 * params key into it. A params key with the same name as a location field replaces that field.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a location to be stored to the app's own subscriber: the location's JSON with the
 * config's params added.
 */
public class PersistEvent {
    private final JSONObject json;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.json = location.toJson();
        Iterator<String> keys = params.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, params.get(key));
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so the constructor declares no exception.
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
