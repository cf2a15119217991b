/*
 * Robolectric tests of command queueing, of TrackingService.startTracking's answers, and of
 * geofence add, replace and remove callbacks. Results are checked through a recording callback,
 * through TSLog's logcat lines captured by ShadowLog, and through database rows and TSConfig
 * flags. setUp calls Sdk.reset before each test and fetches a fresh config.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private Application context;
    private TSConfig config;

    /** Records what a callback was told. */
    static class Result implements TSCallback, TSLocationCallback {
        final List<Object> answers = new ArrayList<>();

        public void onSuccess() {
            answers.add("ok");
        }

        public void onFailure(String error) {
            answers.add("failed");
        }

        public void onLocation(TSLocation location) {
            answers.add(location);
        }

        public void onError(Integer code) {
            answers.add(code);
        }
    }

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
    }

    /**
     * TSLog writes under the tag "TSLocationManager" with Log.e, w, i or d, so filtering on that
     * tag and a Log type yields one level's messages.
     */
    private List<String> log(int type) {
        return ShadowLog.getLogsForTag("TSLocationManager").stream()
                .filter(log -> log.type == type).map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void commandsRunInOrderAndTheStopEndsTracking() throws Exception {
        // Tracking is enabled first so that the false asserted below can only come from the queued
        // commands.
        config.setEnabled(true);

        // Hidden strings are "" at run time: the action "" is the stop, a named one is unknown.
        CommandTask.enqueue(context, new JSONArray(Arrays.asList(new JSONArray().put(""), new JSONArray().put("unknownAction"))));
        Sdk.drain();

        assertFalse(config.getEnabled());
        // One INFO line per command is expected, in queue order, and the unknown action must also
        // produce an ERROR naming it.
        assertEquals(Arrays.asList("null", "unknownActionnull"), log(Log.INFO));
        assertTrue(log(Log.ERROR).get(0).contains("unknownAction"));
    }

    @Test
    public void malformedCommandsAreLoggedAndSkipped() throws Exception {
        CommandTask.enqueue(context, new JSONArray());
        // This second array is still run after the empty one failed, so a malformed command is
        // skipped without stopping the queue.
        CommandTask.enqueue(context, new JSONArray(Arrays.asList(new JSONArray(), new JSONArray().put("next"))));
        Sdk.drain();

        // The empty list, the empty command and the unknown action "next".
        assertEquals(3, log(Log.ERROR).size());
        // Only the well-formed command reaches the INFO log.
        assertEquals(Collections.singletonList("nextnull"), log(Log.INFO));
    }

    @Test
    public void startTrackingAnswersWithTheFirstFixOnlyWithPermission() throws Exception {
        Result denied = new Result();
        TrackingService.startTracking(context, denied);
        assertEquals(Collections.singletonList(TrackingService.ERROR_PERMISSION_DENIED), denied.answers);
        // The permission check returns before the config is enabled, so the flag stays false.
        assertFalse(config.getEnabled());

        Shadows.shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and given a cached fix, so startTracking picks GPS and answers from
        // getLastKnownLocation without waiting for an update.
        Shadows.shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Result started = new Result();
        TrackingService.startTracking(context, started);
        // The first answer is that cached fix, and its latitude survives the round trip through
        // toJson's "coords" object.
        assertEquals(52.5, ((TSLocation) started.answers.get(0)).toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertTrue(config.getEnabled());
    }

    @Test
    public void geofencesAreAddedReplacedAndRemoved() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        Result result = new Result();
        bgGeo.addGeofence(geofence("home", 100));
        // Re-adding "home" is expected to replace its row rather than add a second one, which the
        // single "home" and the 200 in its JSON below confirm.
        bgGeo.addGeofences(Arrays.asList(geofence("home", 200), geofence("work", 50)), result);
        assertEquals(Arrays.asList("home", "work"), Sdk.rows(DatabaseHelper.GEOFENCES, "identifier"));
        assertTrue(Sdk.rows(DatabaseHelper.GEOFENCES, "json").get(0).contains("200"));

        // Removing an unknown identifier answers "failed" and leaves the table as it was; removing
        // "work" answers "ok".
        bgGeo.removeGeofence("nowhere", result);
        bgGeo.removeGeofence("work", result);
        assertEquals(Collections.singletonList("home"), Sdk.rows(DatabaseHelper.GEOFENCES, "identifier"));
        // An empty list is expected to remove every stored geofence and answer "ok".
        bgGeo.removeGeofences(Collections.emptyList(), result);
        assertTrue(Sdk.rows(DatabaseHelper.GEOFENCES, "identifier").isEmpty());

        bgGeo.changePace(true, result);
        // The full sequence runs addGeofences ok, unknown removal failed, "work" ok, empty list
        // ok, changePace failed. After that failure isMoving stays false.
        assertEquals(Arrays.asList("ok", "failed", "ok", "ok", "failed"), result.answers);
        assertFalse(config.getIsMoving());
    }

    private static TSGeofence geofence(String identifier, float radius) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(13.4).setRadius(radius).build();
    }
}
