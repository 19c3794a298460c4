/*
 * Robolectric tests of the Healthy Cordova plugin, run through a CordovaHost. The host calls
 * execute with JSON argument strings and records each PluginResult. The tests check the plugin's
 * writes to the "HealthySdk" preferences and the activity it starts. With no test app installed,
 * that activity is a Play Store link. With the test app installed, it is a deep link that carries
 * the order.
 */
package telvevan.android.healthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import host.CordovaHost;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HealthyTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own host, plugin and
     * prefs handle.
     */
    private final CordovaHost host = new CordovaHost();
    private final Healthy plugin = host.load("Healthy", new Healthy());
    private final SharedPreferences prefs = host.activity.getSharedPreferences("HealthySdk", Context.MODE_PRIVATE);

    /**
     * Returns the status of the latest recorded result. With no results yet, get(-1) throws.
     */
    private int status() {
        return host.results.get(host.results.size() - 1).getStatus();
    }

    @Test
    public void startHealthyStoresOrderWithExpiryAndOpensStore() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(host.exec(plugin, "startHealthy", "[\"ORD-1\",\"3\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), status());
        assertEquals("ORD-1", prefs.getString("orderId", null));
        long expiry = prefs.getLong("expiresAt", 0) - before;
        // An argument of "3" hours means 3 × 3,600,000 = 10,800,000 ms. The one-second margin
        // allows for time passing during the call.
        assertTrue(expiry >= 3 * 3600000L && expiry < 3 * 3600000L + 1000);
        assertEquals("market://details?id=io.healthy.dip.telvevan",
                shadowOf(host.activity).getNextStartedActivity().getDataString());

        // An argument of "0" hours still gives an expiry of at least one day (86,400,000 ms). Only
        // the lower bound is checked.
        host.exec(plugin, "startHealthy", "[\"ORD-2\",\"0\"]");
        assertTrue(prefs.getLong("expiresAt", 0) - before >= 86400000L);
    }

    @Test
    public void installedTestAppIsOpenedWithTheOrder() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "io.healthy.dip.telvevan";
        // Registering the package makes the test app appear installed, so the plugin opens its
        // deep link instead of the store.
        shadowOf(host.activity.getPackageManager()).installPackage(app);
        host.exec(plugin, "startHealthy", "[\"ORD-9\",\"1\"]");
        String uri = shadowOf(host.activity).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.startsWith("iohealthydipclalit://start?orderId=ORD-9&createdAt="));
        // The expiresAt in the link must equal the stored value, so both come from a single
        // computation.
        assertTrue(uri.endsWith("&expiresAt=" + prefs.getLong("expiresAt", 0)));
    }

    @Test
    public void badArgumentsAndActionsAnswerWithErrors() throws Exception {
        // An empty order id yields IO_EXCEPTION, and non-numeric hours yield ERROR, so the two
        // failures can be told apart.
        host.exec(plugin, "startHealthy", "[\"\",\"3\"]");
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(), status());
        host.exec(plugin, "startHealthy", "[\"ORD-3\",\"x\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), status());
        // An unknown action makes execute return false and record INVALID_ACTION.
        assertFalse(host.exec(plugin, "stopHealthy", "[]"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), status());
        // None of the rejected calls may leave an order id in the preferences.
        assertNull(prefs.getString("orderId", null));
    }
}
