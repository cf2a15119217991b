/*
 * Robolectric tests of what the SDK does when the app carries no key. Refreshing the settings must
 * leave permission, license and loaded state all false, log an error and show a toast. A config
 * lookup must map an event to code 1 while the a.a() check stays false. Each test starts from
 * Sdk.reset, so singletons left by an earlier test cannot leak in.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anAppWithoutKeyIsRefusedWithALoggedBoxAndAReport() {
        Settings.refreshState(context);

        assertFalse(Settings.hasPermission(context));
        assertFalse(LicenseChecker.isLicensed(context));
        assertFalse(Settings.isLoaded());
        // The error is matched on the box-drawing border character rather than on its wording, so
        // any error-level line that contains that border passes.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("╔")));
        // Tasks queued on the main looper do not run until it is idled, so a toast shown from such
        // a task is only counted after this call.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void thePluginIsRegisteredForItsEventButNotAllowed() throws Exception {
        a.a().a(context, 1);

        assertEquals(1, TSConfig.getInstance(context).getPluginForEvent(Application.lIEyg("")));
        assertFalse(a.a().a(context));
        // Unknown codes, a plug-in class that cannot load and a code that is no number are logged, not thrown.
        a.a().a(context, new JSONObject().put("known", 1).put("unknown", 7).put("bad", "x"));
        // The same check is asserted again after the JSON call, so entries that are good, unknown
        // or not a number must all leave its answer false.
        assertFalse(a.a().a(context));
    }
}
