/*
 * Maps geofences to rows of the geofences table and back: each is stored as its JSON under its
 * identifier, and read back through TSGeofence.fromJson, which runs the builder's checks again.
 * getInstance makes a new DAO each time, but all of them use the one DatabaseHelper, so nothing is
 * held between calls.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, one row an identifier.
 */
public class GeofenceDAO {
    private final Context context;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context.getApplicationContext());
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Stores the geofence; one with the same identifier is replaced. */
    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        // CONFLICT_REPLACE on the identifier key overwrites an older geofence instead of failing.
        db().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The geofence, or null when none has the identifier. */
    public TSGeofence find(String identifier) {
        List<TSGeofence> found = query("identifier = ?", new String[]{identifier});
        // The primary key allows at most one match.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<TSGeofence> all() {
        return query(null, null);
    }

    public boolean remove(String identifier) {
        // delete returns the number of rows removed, so false means no geofence had the
        // identifier.
        return db().delete(DatabaseHelper.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void removeAll() {
        db().delete(DatabaseHelper.GEOFENCES, null, null);
    }

    private List<TSGeofence> query(String selection, String[] args) {
        List<TSGeofence> geofences = new ArrayList<>();
        // try-with-resources closes the cursor even when a row throws.
        try (Cursor cursor = db().query(DatabaseHelper.GEOFENCES, new String[]{"json"}, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    geofences.add(TSGeofence.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException | TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error("Unreadable geofence " + cursor.getString(0)), e);
                }
            }
        }
        return geofences;
    }
}
