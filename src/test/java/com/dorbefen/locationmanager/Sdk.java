/*
 * Helpers that reset and drive the SDK from tests. reset closes any open database and nulls four
 * static fields by reflection, so the next getInstance call builds fresh state. drain runs work
 * queued on the SDK's thread pool and then on the main looper. fireGeofenceTransition builds the
 * extras that Play Services would send, fires the receiver's PendingIntent and drains what that
 * starts, and rows reads one column back for assertions. Tests call reset in setUp before they
 * touch any SDK class.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Test support: Robolectric keeps static state from test to test, so each test starts the SDK anew. */
final class Sdk {
    private Sdk() {
    }

    static void reset() throws Exception {
        // The helper is closed before its field is nulled, so the connection held by the instance
        // that is about to be dropped is released.
        if (DatabaseHelper.peek() != null) {
            DatabaseHelper.peek().close();
        }
        set(DatabaseHelper.class, "instance");
        set(TSConfig.class, "instance");
        set(BackgroundGeolocation.class, "instance");
        set(a.class, "h");
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so a renamed field makes
     * reset throw NoSuchFieldException. The first null given to set is the target object, which is
     * ignored for a static field.
     */
    private static void set(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets the SDK's thread run what it has queued, a task at a time, and the main looper after it. */
    static void drain() throws Exception {
        // If the pool has a single thread, get on an empty task returns only after everything
        // queued ahead of it has run. Five rounds of pool then main looper let work that hops
        // between the two settle. A chain of more than five hops would be left unfinished.
        for (int i = 0; i < 5; i++) {
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fires the geofence receiver's PendingIntent as Play Services does, with the extras that
     * GeofencingEvent.fromIntent reads, and runs what it starts.
     */
    static void fireGeofenceTransition(Context context, int transition, String... requestIds) throws Exception {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String requestId : requestIds) {
            Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(52.5, 13.4, 150)
                    .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // The triggering point lies 0.0001 degrees north and east of the 52.5, 13.4 centre, about
        // 11 m plus 7 m, so roughly 13 m away and well inside the 150 m radius.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5001);
        location.setLongitude(13.4001);
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // The fill-in intent's extras are merged into the PendingIntent's own intent. This lets
        // the receiver see a transition, a list of geofence byte arrays and a location, just as it
        // would from Play Services.
        GeofenceBroadcastReceiver.getPendingIntent(context).send(context, 0, fillIn);
        drain();
        // Advancing the main looper's clock by two seconds also runs tasks posted with a delay of
        // up to two seconds, which a plain idle in drain leaves waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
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
