package com.dorbefen.locationmanager;

import android.database.Cursor;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Test support: Robolectric keeps static state from test to test, so each test starts the SDK anew. */
final class Sdk {
    private Sdk() {
    }

    static void reset() throws Exception {
        if (DatabaseHelper.peek() != null) {
            DatabaseHelper.peek().close();
        }
        set(DatabaseHelper.class, "instance");
        set(TSConfig.class, "instance");
        set(BackgroundGeolocation.class, "instance");
        set(a.class, "h");
    }

    private static void set(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the SDK's thread run what it has queued, a task at a time, and the main looper after it. */
    static void drain() throws Exception {
        for (int i = 0; i < 5; i++) {
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first column of a table's rows, in order. */
    static List<String> rows(String table, String column) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query(table, new String[]{column}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
