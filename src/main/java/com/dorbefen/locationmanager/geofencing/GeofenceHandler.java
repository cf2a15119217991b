/*
 * Turns one geofencing event into log output, location broadcasts, stored records and a delayed
 * end of the background task it runs under. The constructor does all the work: handleEvent picks a
 * transition label and debug sound, logs every triggering geofence id, adds odometer, battery and
 * motion state to the triggering location, and posts that location on the default EventBus. For
 * each triggering geofence found in GeofenceDAO it builds a GeofenceEvent, passes its location to
 * persistLocation, then posts the event. Skipped geofences and each persistence path call
 * scheduleStop with the constructor's taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {

    public static String TAG = Application.decode("");

    private Context context;
    /**
     * Identifies the background task that scheduleStop ends; set once in the constructor.
     */
    private int taskId;

    public GeofenceHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;

        // Handling runs from the constructor, so creating the object processes the event and no
        // further call is needed.
        handleEvent(geofencingEvent);
    }

    // Stops the background task on the main thread after the given delay.
    private void scheduleStop(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decode(""));
                // Uses the taskId given at construction, so every scheduled stop targets the same
                // task.
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    // Adds odometer and battery state to the location's extras.
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) { extras = new Bundle(); }
        extras.putString(Application.decode(""), Application.decode(""));
        extras.putFloat(Application.decode(""), config.getOdometer());

        // With a null receiver this only reads the current sticky broadcast matching the filter
        // and registers nothing; it returns null when there is none, which skips the battery
        // extras.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (batteryIntent != null) {
            // The cast forces float division of the two int extras, for example 45 and 100 give
            // 0.45; if both are missing, -1 / -1 gives 1.0.
            float batteryLevel = batteryIntent.getIntExtra(Application.decode(""), -1) / (float)batteryIntent.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), batteryLevel);

            int chargingStatus = batteryIntent.getIntExtra(Application.decode(""), -1);
            // A full battery counts as charging, as well as one that is actively charging.
            boolean isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleEvent(GeofencingEvent event) {
        // Keeps its initial value, and sound stays empty, when the transition is none of enter,
        // exit or dwell.
        String transition = Application.decode("");
        String sound = "";

        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                sound = Application.decode("");
                transition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                sound = Application.decode("");
                transition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                sound = Application.decode("");
                transition = Application.decode("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decode("") + transition));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        // Must run before the extras are read below, since it supplies a Bundle when the location
        // had none.
        addExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Copy the current moving state and odometer into the location's extras.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decode(""), config.getIsMoving());
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Posted once for the whole event, before the loop, and is the only TSLocation here built
        // with the current location provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Checked per geofence, so each triggering geofence skipped this way schedules its own
            // stop.
            if (config.getMaxRecordsToPersist() == 0) {
                scheduleStop(Settings.SECOND_MS);
                continue;
            }
            TSGeofence tsgeofence = dao.find(geofence.getRequestId());
            // A geofence id missing from the database is logged and skipped, but the task stop is
            // still scheduled.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                scheduleStop(Settings.SECOND_MS);
                continue;
            }

            // A separate TSLocation per geofence, built without a provider, becomes the location
            // carried by the GeofenceEvent.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
            // Persistence is started before the event is posted, so subscribers see the event
            // after storage has begun or been handed off.
            persistLocation(geofenceEvent.getLocation());
            EventBus.getDefault().post(geofenceEvent);
        }

    }

    /**
     * Stores one geofence location and ensures the background task stop gets scheduled: each path
     * either calls scheduleStop directly or, when auto-sync starts, leaves it to the sync
     * callback.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            scheduleStop(Settings.SECOND_MS);
            return;
        }
        // When something subscribes to PersistEvent, storage is handed to it, gated by
        // a.a().a(context) and carrying config params; the local DAO is used only when no
        // subscriber exists.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else {
            // Local storage needs both a non-zero maxDaysToPersist and the persist flag; otherwise
            // the stop is scheduled at once.
            if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
                if (LocationDAO.getInstance(context).persist(tsLocation)) {
                    if (config.getAutoSync()) {
                        // Sync finishes asynchronously, so the stop is scheduled from both
                        // callbacks and the early return keeps the final scheduleStop from also
                        // firing now.
                        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                            @Override
                            public void onFailure(String error) {
                                scheduleStop(Settings.SECOND_MS);
                            }
                            @Override
                            public void onSuccess(List<LocationModel> locationModels) {
                                scheduleStop(Settings.SECOND_MS);
                            }
                        });
                        return;
                    }
                } else {
                    // A failed insert is only logged; execution falls through to the final
                    // scheduleStop.
                    TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));
                }
            } else {
                scheduleStop(Settings.SECOND_MS);
                return;
            }

        }
        scheduleStop(Settings.SECOND_MS);
    }
}
