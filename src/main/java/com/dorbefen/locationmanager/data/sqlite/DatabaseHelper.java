/*
 * Opens one SQLite file through SQLiteOpenHelper, creating three tables on first open. The
 * locations and log tables have an autoincrement id and a millisecond timestamp, and the geofences
 * table is keyed by identifier. The singleton is shared by the DAOs, BackgroundGeolocation and the
 * receiver, so they all use one helper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one SQLite database: stored locations, geofences and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String LOCATIONS = "locations";
    public static final String GEOFENCES = "geofences";
    public static final String LOG = "log";

    private static final String NAME = "dorbefen_locationmanager.db";
    private static final int VERSION = 1;

    /**
     * A long, so days * DAY_MS is computed in long arithmetic and cannot overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The database once something has opened it, else null. */
    public static synchronized DatabaseHelper peek() {
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, which LocationDAO's newest-by-id cap
        // and oldest-first order rely on.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level INTEGER NOT NULL, message TEXT NOT NULL)");
    }

    /** Deletes the table's rows whose timestamp is more than the given days old. */
    public void deleteOlderThan(String table, int days) {
        // E.g. days 1 at time T deletes rows with timestamp below T − 86,400,000; the table needs
        // a timestamp column, as locations and log have.
        long oldest = System.currentTimeMillis() - days * DAY_MS;
        getWritableDatabase().delete(table, "timestamp < ?", new String[]{String.valueOf(oldest)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
