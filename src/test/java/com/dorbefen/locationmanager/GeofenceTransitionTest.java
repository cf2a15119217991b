/*
 * Robolectric tests of geofence transitions fed through Sdk.fireGeofenceTransition. They check the
 * stored location rows and their "geofence" JSON, the order of TSLocation and GeofenceEvent posts
 * on the default EventBus, and that the latest wake lock has been released afterwards. setUp
 * stores a "home" geofence directly through GeofenceDAO and registers the event recorder, which
 * tearDown removes.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private Application context;
    private final Events events = new Events();

    public static class Events {
        final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            posted.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            posted.add(event);
        }
    }

    /**
     * This subscribes only to PersistEvent, to show whether the SDK posts one for a transition.
     */
    public static class Persister {
        final List<PersistEvent> posted = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            posted.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        context = RuntimeEnvironment.getApplication();
        // The default EventBus is process-wide, so this registration is paired with the unregister
        // in tearDown to keep events from leaking into other tests.
        EventBus.getDefault().register(events);
        GeofenceDAO.getInstance(context).persist(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(150).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private void enterGeofences() throws Exception {
        // Only "home" is stored, so "unknown" checks that a transition for a geofence with no row
        // adds no location.
        Sdk.fireGeofenceTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "home", "unknown");
    }

    @Test
    public void aTransitionIsPostedStoredAndItsTaskStopped() throws Exception {
        // autoSync is turned off, so the stored row is checked as written by the transition alone.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        enterGeofences();

        List<String> stored = Sdk.rows(DatabaseHelper.LOCATIONS, "json");
        // A single row for two transitions shows that only the stored geofence produced a
        // location, tagged "home" and "ENTER" by setGeofence.
        assertEquals(1, stored.size());
        JSONObject geofence = new JSONObject(stored.get(0)).getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        // The expected order is the TSLocation first and the GeofenceEvent second.
        assertEquals(2, events.posted.size());
        assertTrue(events.posted.get(0) instanceof TSLocation);
        assertTrue(events.posted.get(1) instanceof GeofenceEvent);
        // The most recent wake lock must already be released once the transition returns.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aTransitionThatStoresNothingStillStopsItsTask() throws Exception {
        // A transition that matches no stored geofence stores nothing, yet it must still release
        // its wake lock.
        Sdk.fireGeofenceTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "unknown");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With maxRecordsToPersist at 0, the matching "home" transition stores no row, and the
        // wake lock is still expected to be released.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enterGeofences();
        assertTrue(Sdk.rows(DatabaseHelper.LOCATIONS, "json").isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPersistSubscriberIsRefusedByThePluginCheck() throws Exception {
        Persister persister = new Persister();
        EventBus.getDefault().register(persister);
        // The finally block unregisters the persister even if the transition throws, so it cannot
        // linger on the shared EventBus.
        try {
            enterGeofences();
        } finally {
            EventBus.getDefault().unregister(persister);
        }

        // With a PersistEvent subscriber present, the test expects no PersistEvent and no stored
        // row, while the wake lock is still released.
        assertTrue(persister.posted.isEmpty());
        assertTrue(Sdk.rows(DatabaseHelper.LOCATIONS, "json").isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
