/*
 * Starts and stops tracking as static calls. startTracking checks permission and provider, enables
 * the config, registers the stored geofences and requests activity updates. It then answers the
 * callback once, either from the last known fix or from the first live one. The shared updates
 * field holds the one recording listener, and the synchronized start and stop methods replace or
 * remove it. Each recorded fix is posted on EventBus and persisted through LocationDAO when the
 * config allows.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.ActivityRecognition;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns tracking on and off: in tracking mode 1 locations come from Android's LocationManager and
 * are posted and stored; in mode 0 only the stored geofences are monitored.
 */
public final class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_LOCATION_UNAVAILABLE = 2;

    private static final long UPDATE_INTERVAL_MS = 1000;
    private static final long ACTIVITY_INTERVAL_MS = 10000;

    /**
     * This holds the single recording listener and is guarded by the class lock through
     * startLocationUpdates and stopLocationUpdates.
     */
    private static Updates updates;

    private TrackingService() {
    }

    /**
     * Turns tracking on in the config's tracking mode and answers with the first fix, or with an
     * error code when none can be had.
     */
    public static void startTracking(Context context, TSLocationCallback callback) {
        Context appContext = context.getApplicationContext();
        // Both failure checks return before setEnabled, so a refused start leaves the config
        // disabled, as the permission test asserts.
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        String provider = TSLocationManager.getInstance(appContext).getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(ERROR_LOCATION_UNAVAILABLE);
            return;
        }
        TSConfig config = TSConfig.getInstance(appContext);
        config.setEnabled(true);
        BackgroundGeolocation.getInstance(appContext).registerGeofences(GeofenceDAO.getInstance(appContext).all());
        ActivityRecognition.getClient(appContext).requestActivityUpdates(ACTIVITY_INTERVAL_MS,
                ActivityRecognitionService.getPendingIntent(appContext));

        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // A cached fix answers the caller at once. For example, a last known GPS fix at 52.5
        // reaches the callback before any update is requested.
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) {
            callback.onLocation(new TSLocation(appContext, last, ActivityRecognitionService.getLastActivity(), provider));
            // Clearing the callback keeps a caller from being answered twice. In location mode,
            // the recording listener then starts with no waiting callback.
            callback = null;
        }
        if (config.getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION) {
            startLocationUpdates(appContext, callback);
        } else if (callback != null) {
            // This one-shot listener is built with record set to false, so it only answers the
            // caller and posts or stores nothing. It is requested only when no cached fix answered
            // already.
            locationManager.requestSingleUpdate(provider, new Updates(appContext, callback, false), Looper.getMainLooper());
        }
    }

    /** Stops the current tracking mode, then starts the given one. */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        // The old listener is removed before the mode changes, so the new start does not leave a
        // recording listener running from the previous mode.
        stopLocationUpdates(context);
        TSConfig.getInstance(context).setTrackingMode(mode);
        startTracking(context, callback);
    }

    /** Requests location updates; the first goes to the callback where one is given. */
    public static synchronized void startLocationUpdates(Context context, TSLocationCallback first) {
        Context appContext = context.getApplicationContext();
        String provider = TSLocationManager.getInstance(appContext).getCurrentLocationProvider();
        if (provider == null) {
            // With no provider, only a waiting caller hears about it, and a call without a
            // callback fails silently.
            if (first != null) {
                first.onError(ERROR_LOCATION_UNAVAILABLE);
            }
            return;
        }
        // Any earlier listener is removed first, so at most one recording listener is registered
        // at a time.
        stopLocationUpdates(appContext);
        updates = new Updates(appContext, first, true);
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // A 1000 ms interval and a minimum distance of 0 deliver fixes even when the device has
        // not moved, on the main looper.
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, updates, Looper.getMainLooper());
    }

    public static synchronized void stopLocationUpdates(Context context) {
        if (updates != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(updates);
            updates = null;
        }
    }

    /** Ends location updates, activity updates and geofence monitoring, and turns tracking off. */
    public static void stopTracking(Context context) {
        Context appContext = context.getApplicationContext();
        stopLocationUpdates(appContext);
        ActivityRecognition.getClient(appContext).removeActivityUpdates(ActivityRecognitionService.getPendingIntent(appContext));
        BackgroundGeolocation.getInstance(appContext).unregisterGeofences(null);
        TSConfig.getInstance(appContext).setEnabled(false);
    }

    /** Hands the first fix to a waiting callback and, while tracking, posts and stores each one. */
    private static class Updates implements LocationListener {
        private final Context context;
        private final boolean record;
        private TSLocationCallback first;

        Updates(Context context, TSLocationCallback first, boolean record) {
            this.context = context;
            this.first = first;
            this.record = record;
        }

        @Override
        public void onLocationChanged(Location location) {
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            // The first fix goes to the waiting callback once; clearing the field makes every
            // later fix skip this step.
            if (first != null) {
                first.onLocation(tsLocation);
                first = null;
            }
            // The one-shot listener stops here, after answering.
            if (!record) {
                return;
            }
            EventBus.getDefault().post(tsLocation);
            TSConfig config = TSConfig.getInstance(context);
            // Thanks to short-circuiting, LocationDAO.persist runs only when the config's persist
            // flag and shouldPersist both agree, and a false result from it is logged as an error.
            if (config.getPersist() && config.shouldPersist(tsLocation) && !LocationDAO.getInstance(context).persist(tsLocation)) {
                TSLog.logger.error(TSLog.error("Failed to store " + tsLocation));
            }
        }
    }
}
