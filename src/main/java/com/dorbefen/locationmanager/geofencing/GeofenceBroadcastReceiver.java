/*
 * Receives the geofence transitions Play Services delivers through the one PendingIntent all
 * geofences are registered with. onReceive drops events that are missing or carry an error.
 * Otherwise it keeps the broadcast alive with goAsync and a background task, and runs a
 * GeofenceHandler on the SDK's single worker thread. The broadcast is finished when the handler
 * returns or throws.
 */
package com.dorbefen.locationmanager.geofencing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * The SDK's start for geofence transitions: Play Services fires {@link #getPendingIntent} and
 * this receiver hands the event, with a background task, to a GeofenceHandler off the main thread.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /** The PendingIntent that geofences are registered with. */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 and one explicit Intent give every caller the same PendingIntent, which
        // is why removal by PendingIntent stops all geofences; FLAG_MUTABLE lets Play Services
        // fill in the event's extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null or errored event is logged with its status string and dropped, before any task is
        // started.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: "
                    + (event == null ? "no event" : GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()))));
            return;
        }
        final Context appContext = context.getApplicationContext();
        DatabaseHelper.getInstance(appContext); // opens the log table to the handler's log
        // Started before the work is queued; the id is handed to the handler, and this receiver
        // never ends the task itself.
        final int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(appContext);
        // goAsync keeps the broadcast open after onReceive returns, until finish is called.
        final PendingResult result = goAsync();
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new GeofenceHandler(appContext, event, taskId);
                } finally {
                    // In finally, so the broadcast is finished even when the handler throws.
                    result.finish();
                }
            }
        });
    }
}
