/*
 * Stores each location as a timestamped JSON row, then prunes the table by age and by count as the
 * config sets. It reads rows back oldest first and deletes the ones a sync sent. Instances are
 * made per call and hold only the application context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, kept to the config's maxRecordsToPersist and maxDaysToPersist.
 */
public class LocationDAO {
    private final Context context;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context.getApplicationContext());
    }

    private LocationDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Stores the location's JSON; false when the row could not be written. */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        // The time of insertion, not the location's own time, is what day pruning compares.
        values.put("timestamp", System.currentTimeMillis());
        values.put("json", location.toJson().toString());
        SQLiteDatabase db = db();
        // insert returns -1 on failure; no pruning runs then.
        if (db.insert(DatabaseHelper.LOCATIONS, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        // E.g. maxDays 1 deletes rows stored over 24 hours ago; the row just inserted is never
        // among them.
        if (maxDays > 0) {
            DatabaseHelper.getInstance(context).deleteOlderThan(DatabaseHelper.LOCATIONS, maxDays);
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the newest maxRecords rows by id and deletes the rest; e.g. with maxRecords 3
            // and ids 1 to 5, ids 1 and 2 go.
            db.delete(DatabaseHelper.LOCATIONS, "id NOT IN (SELECT id FROM " + DatabaseHelper.LOCATIONS
                    + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public List<LocationModel> all() {
        List<LocationModel> rows = new ArrayList<>();
        try (Cursor cursor = db().query(DatabaseHelper.LOCATIONS, new String[]{"id", "json"},
                null, null, null, null, SQLQuery.create().orderBy("id"))) {
            while (cursor.moveToNext()) {
                try {
                    // A row whose JSON cannot be parsed is logged and left in the table.
                    rows.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location " + cursor.getLong(0)), e);
                }
            }
        }
        return rows;
    }

    public void destroy(List<LocationModel> rows) {
        SQLiteDatabase db = db();
        for (LocationModel row : rows) {
            // One delete per id; an id already gone deletes nothing.
            db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(row.getId())});
        }
    }
}
