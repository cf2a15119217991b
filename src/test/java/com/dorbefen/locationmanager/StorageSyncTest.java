/*
 * Robolectric tests of the SDK's stored config, persist rules, geofence checks, cap on stored
 * locations, HTTP sync and log upload. setUp resets the SDK and starts a JDK HttpServer on a free
 * loopback port. The server records every request body in bodies and answers with whatever status
 * holds at that moment, so a test changes status between calls to make the next sync or upload
 * fail or succeed. The two callbacks append "synced n", "uploaded" or "failed" to answers, so the
 * order of outcomes can be asserted as one list.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageSyncTest {
    private Context context;
    private TSConfig config;
    private HttpServer server;
    /**
     * Filled by the server's handler thread and read by the test. The assertions that read it
     * straight after sync or uploadLog count on those calls having finished their request by then.
     */
    private final List<String> bodies = new ArrayList<>();
    /**
     * Read afresh for each request. JUnit makes a new instance for every test method, so each test
     * starts at 200.
     */
    private int status = 200;
    private final List<String> answers = new ArrayList<>();

    private final TSSyncCallback syncResult = new TSSyncCallback() {
        public void onSuccess(List<LocationModel> locations) {
            answers.add("synced " + locations.size());
        }

        public void onFailure(String error) {
            answers.add("failed");
        }
    };

    private final TSCallback uploadResult = new TSCallback() {
        public void onSuccess() {
            answers.add("uploaded");
        }

        public void onFailure(String error) {
            answers.add("failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                bodies.add(body.toString(StandardCharsets.UTF_8));
            }
            // The body is read in full before the reply, and a length of -1 sends headers only,
            // with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once without waiting for open exchanges, so the next
        // test's server can start.
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private TSLocation location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Only latitude is set and longitude stays 0, so the latitude passed is what tells stored
        // rows apart, as the cap and sync tests rely on.
        return new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
    }

    @Test
    public void theConfigKeepsWhatWasGivenAcrossARestart() throws Exception {
        // The second update must leave url and persist from the first in place, and both must
        // survive the reset. This shows that updates merge into a config that is stored.
        config.updateWithJSONObject(new JSONObject().put("url", "http://example.invalid/").put("persist", false));
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        Sdk.reset();

        TSConfig restarted = TSConfig.getInstance(context);
        assertEquals("http://example.invalid/", restarted.getUrl());
        assertFalse(restarted.getPersist());
        assertFalse(restarted.getAutoSync());
        // Never given in this test, so -1 is the value a restarted config reports when nothing was
        // set.
        assertEquals(-1, restarted.getMaxRecordsToPersist());
    }

    @Test
    public void persistModeChoosesBetweenPlainAndGeofenceLocations() throws Exception {
        TSLocation plain = location(1);
        TSLocation geofence = location(2);
        geofence.setGeofence("home", "ENTER");

        // By default both kinds are kept. The location mode keeps only plain ones, the geofence
        // mode keeps only those with setGeofence, and 0 keeps neither.
        assertTrue(config.shouldPersist(plain) && config.shouldPersist(geofence));
        config.updateWithJSONObject(new JSONObject().put("persistMode", TSConfig.PERSIST_MODE_LOCATION));
        assertTrue(config.shouldPersist(plain) && !config.shouldPersist(geofence));
        config.updateWithJSONObject(new JSONObject().put("persistMode", TSConfig.PERSIST_MODE_GEOFENCE));
        assertTrue(!config.shouldPersist(plain) && config.shouldPersist(geofence));
        config.updateWithJSONObject(new JSONObject().put("persistMode", 0));
        assertTrue(!config.shouldPersist(plain) && !config.shouldPersist(geofence));
    }

    @Test
    public void geofencesThatCannotBeMonitoredAreRefused() {
        // Slot i holds the message from builder i. A builder that builds after all leaves null
        // there, so its contains call below throws and fails the test.
        String[] refused = new String[4];
        // The four builders are, in order: no identifier, radius 0, latitude 91 (outside the range
        // of -90 to 90), and both entry and exit turned off.
        TSGeofence.Builder[] builders = {
                new TSGeofence.Builder().setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setRadius(0),
                new TSGeofence.Builder().setIdentifier("b").setRadius(100).setLatitude(91),
                new TSGeofence.Builder().setIdentifier("c").setRadius(100).setNotifyOnEntry(false).setNotifyOnExit(false)};
        for (int i = 0; i < builders.length; i++) {
            try {
                builders[i].build();
            } catch (TSGeofence.Exception e) {
                refused[i] = e.getMessage();
            }
        }
        assertTrue(refused[0].contains("identifier"));
        assertTrue(refused[1].contains("radius"));
        assertTrue(refused[2].contains("91"));
        assertTrue(refused[3].contains("no transition"));
    }

    @Test
    public void storedLocationsKeepToMaxRecords() throws Exception {
        // With a cap of 2 and three locations stored at latitudes 1, 2 and 3, the oldest is
        // dropped. The first remaining row must then be latitude 2.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        LocationDAO dao = LocationDAO.getInstance(context);
        for (int i = 1; i <= 3; i++) {
            assertTrue(dao.persist(location(i)));
        }
        List<LocationModel> rows = dao.all();
        assertEquals(2, rows.size());
        assertEquals(2.0, rows.get(0).getJson().getJSONObject("coords").getDouble("latitude"), 0);
    }

    @Test
    public void syncPostsTheStoredLocationsAndDeletesThemOnlyOnSuccess() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        LocationDAO.getInstance(context).persist(location(48.1));
        // Runs before any url is set, so it must report failure without a request reaching the
        // server. That is why the first recorded body is the 500 attempt and bodies.get(1) is the
        // one that succeeded.
        bgGeo.sync(syncResult);

        // Entries in params end up as top-level fields of the posted JSON, beside the location
        // array, as the device check below shows.
        config.updateWithJSONObject(new JSONObject().put("url", url()).put("params", new JSONObject().put("device", "d1")));
        status = 500;
        bgGeo.sync(syncResult);
        // A 500 reply must leave the stored location in place, so the next sync can send it again.
        assertEquals(1, Sdk.rows(DatabaseHelper.LOCATIONS, "id").size());

        status = 200;
        bgGeo.sync(syncResult);
        assertEquals(List.of("failed", "failed", "synced 1"), answers);
        JSONObject body = new JSONObject(bodies.get(1));
        assertEquals("d1", body.getString("device"));
        assertEquals(48.1, body.getJSONArray("location").getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        assertTrue(Sdk.rows(DatabaseHelper.LOCATIONS, "id").isEmpty());
    }

    @Test
    public void theLogKeepsItsLevelUploadsAndEmpties() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        // At warning level, info is dropped while warn and error are kept. The finally block puts
        // verbose back because TSLog is static and later tests share it.
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        try {
            TSLog.logger.info("kept out");
            TSLog.logger.warn("first");
            TSLog.logger.error("second");
        } finally {
            TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
        }
        // The first upload gets 200 and records bodies[0]; the second gets 404 and must report
        // "failed".
        TSLog.uploadLog(context, url(), SQLQuery.create(), uploadResult);
        status = 404;
        TSLog.uploadLog(context, url(), SQLQuery.create(), uploadResult);

        assertEquals(List.of("uploaded", "failed"), answers);
        String log = bodies.get(0);
        assertFalse(log.contains("kept out"));
        assertTrue(log.indexOf("first") < log.indexOf("second"));

        // Emptying the log must leave the LOG table with no rows.
        bgGeo.destroyLog(uploadResult);
        assertTrue(Sdk.rows(DatabaseHelper.LOG, "id").isEmpty());
    }
}
