/*
 * Logs SDK messages to logcat and, when a database helper is open, to the log table, filtered by a
 * process-wide level. Logger's methods all funnel into write. header, boxRow, error and warn only
 * format strings for callers to pass to Logger. setMaxHistory and uploadLog work on the same
 * table: one trims it by age, the other POSTs its rows as plain text.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each message goes to android.util.Log and, at or above the level set by
 * {@link #setLogLevel(int)}, to the log table once the database is open.
 */
public class TSLog {
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "TSLocationManager";
    private static final String LINE = "════════════════════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Lower numbers are more severe. A message is stored when its level is at most this value, so
     * the default of VERBOSE stores everything. The field is volatile so that a change made on one
     * thread is seen by writers on others.
     */
    private static volatile int logLevel = LOG_LEVEL_VERBOSE;

    public static class Logger {
        public void error(String message) {
            write(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            write(LOG_LEVEL_ERROR, message, error);
        }

        public void warn(String message) {
            write(LOG_LEVEL_WARNING, message, null);
        }

        public void info(String message) {
            write(LOG_LEVEL_INFO, message, null);
        }

        public void debug(String message) {
            write(LOG_LEVEL_DEBUG, message, null);
        }

        public void debug(String message, Throwable error) {
            write(LOG_LEVEL_DEBUG, message, error);
        }
    }

    private static void write(int level, String message, Throwable error) {
        // Logcat always gets the message whatever logLevel is. DEBUG, VERBOSE and any unlisted
        // number go through Log.d.
        switch (level) {
            case LOG_LEVEL_ERROR:
                Log.e(TAG, message, error);
                break;
            case LOG_LEVEL_WARNING:
                Log.w(TAG, message, error);
                break;
            case LOG_LEVEL_INFO:
                Log.i(TAG, message, error);
                break;
            default:
                Log.d(TAG, message, error);
                break;
        }
        DatabaseHelper database = DatabaseHelper.peek();
        // Storing is skipped while no helper is returned by peek. With logLevel 3 (INFO), a debug
        // message (4) is skipped and a warning (2) is stored.
        if (database == null || level > logLevel) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", level);
        // The stack trace is appended after a newline, so stored messages can span several lines;
        // Example splits them apart again.
        values.put("message", error == null ? message : message + "\n" + Log.getStackTraceString(error));
        database.getWritableDatabase().insert(DatabaseHelper.LOG, null, values);
    }

    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * This only adds a marker and does not log; callers wrap it, as in
     * logger.error(TSLog.error(...)).
     */
    public static String error(String message) {
        return "‼️  " + message;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Keeps the given number of days of log rows and drops the older ones. */
    public static void setMaxHistory(int days) {
        DatabaseHelper database = DatabaseHelper.peek();
        if (database != null) {
            // This does nothing when no helper is open, unlike uploadLog, which opens one through
            // getInstance.
            database.deleteOlderThan(DatabaseHelper.LOG, days);
        }
    }

    /** POSTs the log rows that the query selects to the url, one line a row. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder body = new StringBuilder();
        try (Cursor cursor = db.query(DatabaseHelper.LOG, new String[]{"timestamp", "level", "message"},
                null, null, null, null, query.orderBy("id"))) {
            // Each row becomes a line of the form "2020-01-31 12:00:00.000 3 message", with the
            // level as a number.
            while (cursor.moveToNext()) {
                body.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                        .append(cursor.getInt(1)).append(' ')
                        .append(cursor.getString(2)).append('\n');
            }
        }
        // The cursor is already closed here, so the database is not held open during the network
        // call.
        try {
            BackgroundGeolocation.post(url, "text/plain", body.toString());
        } catch (IOException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        // onSuccess sits outside the try, so an IOException thrown by the callback itself is not
        // reported as an upload failure.
        callback.onSuccess();
    }
}
