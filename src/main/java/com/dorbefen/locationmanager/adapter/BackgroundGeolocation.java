/*
 * Gives the app one process-wide entry point that turns its calls into work on the SDK's stores
 * and services. The enabled flag in TSConfig decides whether geofence changes also reach Play
 * Services. Geofences are written through GeofenceDAO first, then handed to the GeofencingClient
 * with the receiver's shared PendingIntent. sync reads rows from LocationDAO, POSTs them, and
 * deletes them only after the server accepts them. The methods run on the calling thread and
 * answer through the callback they are given, except addGeofence, which passes none.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public face: tracking, pace, geofences, the log and sync.
 */
public class BackgroundGeolocation {
    /**
     * One worker thread, so queued tasks run in submission order and never overlap; it is static
     * and lives as long as the process.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Lazily builds the one instance from the application context, so holding it never keeps an
     * Activity alive; synchronized so two first callers cannot make two instances, and later calls
     * ignore their context.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /** Runs the SDK's work, one task after another, off the main thread. */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Builds the DatabaseHelper singleton at once, so DatabaseHelper.peek() returns it from
        // here on.
        DatabaseHelper.getInstance(context);
    }

    /**
     * Fetched on each use rather than kept; TSConfig is a singleton, so this is always the same
     * object.
     */
    private TSConfig config() {
        return TSConfig.getInstance(context);
    }

    private GeofencingClient geofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    /**
     * Always reports success, whatever stopTracking did.
     */
    public void stop(TSCallback callback) {
        TrackingService.stopTracking(context);
        callback.onSuccess();
    }

    /** Records moving or stationary and starts or stops location updates to match. */
    public void changePace(boolean moving, TSCallback callback) {
        // Fails without changing anything while the enabled flag is off, so isMoving is only
        // written while enabled.
        if (!config().getEnabled()) {
            callback.onFailure("changePace: tracking is off");
            return;
        }
        config().setIsMoving(moving);
        if (moving) {
            TrackingService.startLocationUpdates(context, null);
        } else {
            TrackingService.stopLocationUpdates(context);
        }
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence), null);
    }

    /** Stores the geofences (one with the same identifier is replaced) and, while tracking, registers them. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Each geofence is written to the database whether or not tracking is enabled.
        for (TSGeofence geofence : geofences) {
            dao.persist(geofence);
        }
        // Play Services is only asked to monitor them while enabled; success is reported once the
        // request is sent, before registration completes, since registerGeofences only logs a
        // failure.
        if (config().getEnabled()) {
            registerGeofences(geofences);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // An unknown identifier fails before Play Services is touched; remove is true only when a
        // row was deleted.
        if (!GeofenceDAO.getInstance(context).remove(identifier)) {
            callback.onFailure("No geofence " + identifier);
            return;
        }
        if (config().getEnabled()) {
            unregisterGeofences(Collections.singletonList(identifier));
        }
        callback.onSuccess();
    }

    /** Removes the geofences named, or all of them where none is named. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list means all: every stored row is dropped, the loop below does nothing, and
        // null is passed on so all monitoring stops. Listed identifiers that are not stored are
        // skipped silently, unlike in removeGeofence.
        if (identifiers.isEmpty()) {
            dao.removeAll();
        }
        for (String identifier : identifiers) {
            dao.remove(identifier);
        }
        if (config().getEnabled()) {
            unregisterGeofences(identifiers.isEmpty() ? null : identifiers);
        }
        callback.onSuccess();
    }

    /** Has Play Services monitor the geofences, firing GeofenceBroadcastReceiver. */
    public void registerGeofences(List<TSGeofence> geofences) {
        // Returns early because a GeofencingRequest with no geofences cannot be built.
        if (geofences.isEmpty()) {
            return;
        }
        // INITIAL_TRIGGER_ENTER makes Play Services fire ENTER at once for a geofence the device
        // is already inside.
        GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (TSGeofence geofence : geofences) {
            request.addGeofence(geofence.toGeofence());
        }
        // Every geofence shares the receiver's one PendingIntent; the call is asynchronous and a
        // failure is only logged, never reported to a caller.
        geofencingClient().addGeofences(request.build(), GeofenceBroadcastReceiver.getPendingIntent(context))
                .addOnFailureListener(e -> TSLog.logger.error(TSLog.error("Geofences not registered: " + e), e));
    }

    /** Ends monitoring of the geofences named, or of all where identifiers is null. */
    public void unregisterGeofences(List<String> identifiers) {
        // Null removes everything registered with the shared PendingIntent; a list removes only
        // those request ids, which are the identifiers set in TSGeofence.toGeofence.
        if (identifiers == null) {
            geofencingClient().removeGeofences(GeofenceBroadcastReceiver.getPendingIntent(context));
        } else {
            geofencingClient().removeGeofences(identifiers);
        }
    }

    /** Empties the log table. */
    public void destroyLog(TSCallback callback) {
        // No filter, so every log row goes; stored locations and geofences are left.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.LOG, null, null);
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, to the config's url, in the calling
     * thread; on a 2xx answer deletes them and hands them to onSuccess.
     */
    public void sync(TSSyncCallback callback) {
        // A url key that was never set reads as the empty string and fails here.
        String url = config().getUrl();
        if (url.isEmpty()) {
            callback.onFailure("sync: no url is set");
            return;
        }
        LocationDAO dao = LocationDAO.getInstance(context);
        // Rows come oldest first; rows LocationDAO.all could not parse are skipped, so they are
        // neither sent nor deleted.
        List<LocationModel> rows = dao.all();
        JSONArray locations = new JSONArray();
        for (LocationModel row : rows) {
            locations.put(row.getJson());
        }
        try {
            // Copies the params through their string form so adding the location key never alters
            // the config's own object. The body becomes the params with "location": [rows...]; a
            // params key named location is overwritten.
            JSONObject body = new JSONObject(config().getParams().toString()).put("location", locations);
            post(url, "application/json", body.toString());
        } catch (IOException | JSONException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        // Deletes only the rows that were sent, by id, so a location stored during the POST stays
        // for the next sync.
        dao.destroy(rows);
        callback.onSuccess(rows);
    }

    /** POSTs the body to the url; throws where the answer is not 2xx. */
    public static void post(String url, String contentType, String body) throws IOException {
        // openConnection does not connect yet; the request goes out when the output stream is
        // opened below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The setters take int milliseconds, hence the cast.
            connection.setConnectTimeout((int) Settings.TIMEOUT_MS);
            connection.setReadTimeout((int) Settings.TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Blocks until the server answers; e.g. 204 passes, while 301 or 500 throws and the
            // caller handles it like a network error.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
        } finally {
            // Runs on success and failure alike, so the connection is released even when the
            // status check throws.
            connection.disconnect();
        }
    }
}
