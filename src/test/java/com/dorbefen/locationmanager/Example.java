/*
 * A runnable example of a host app: it subscribes a printer to EventBus, adds a geofence, fires an
 * ENTER transition at it and queues two commands. It then prints the stored location rows and the
 * log rows, each trimmed to its message.
 */
package com.dorbefen.locationmanager;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run with {@code mvn -q test -Dtest=Example}: the host app's part alone. It
 * feeds one geofence transition to the SDK's receiver and one command array to CommandTask, then
 * prints what the SDK stored, posted and logged.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Subscribed to the default EventBus, it prints each TSLocation and GeofenceEvent the SDK
     * posts, as they arrive.
     */
    public static class Printer {
        @Subscribe
        public void onLocation(TSLocation location) {
            System.out.println("posted  " + location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("posted  GeofenceEvent with " + event.getLocation());
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Printer printer = new Printer();
        EventBus.getDefault().register(printer);

        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(150).build());
        // The geofence added just above is stored, so this transition can produce a stored
        // location and the two posted events.
        Sdk.fireGeofenceTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home");

        // Both commands are queued as one JSON array, the second carrying a boolean argument.
        // Sdk.drain then runs them before anything is printed.
        CommandTask.enqueue(context, new JSONArray("[[\"\"], [\"changePace\", true]]"));
        Sdk.drain();
        // The printer is unregistered before the rows are read, because the default EventBus is
        // shared by the whole process.
        EventBus.getDefault().unregister(printer);

        for (String row : Sdk.rows(DatabaseHelper.LOCATIONS, "json")) {
            System.out.println("stored  " + row);
        }
        for (String row : Sdk.rows(DatabaseHelper.LOG, "message")) {
            // Stored messages with a Throwable carry "\n" plus a stack trace whose frames start
            // with "\n\tat ". Splitting there keeps the message and the exception line, and trim
            // drops the trailing whitespace.
            System.out.println("logged  " + row.split("\n\tat ")[0].trim());
        }
    }
}
