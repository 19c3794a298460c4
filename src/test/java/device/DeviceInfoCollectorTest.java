/*
 * Robolectric checks of device-info collection on a simulated xxhdpi phone screen. A
 * DeviceInfoCollector is built with a RootDetector that runs on a ScheduledTaskManager, and its
 * DeviceInfo is compared with Build and with the screen configuration. The test then records a
 * launch through a PreferenceStore and expects a second collector to clear both first-launch
 * flags. It also expects DeviceIdStore to return the same id on two calls. The scheduler is closed
 * in the finally block, so it is closed even when an assertion fails.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tasks.ScheduledTaskManager;
import app.telemetry.DeviceInfo;
import app.telemetry2.PreferenceStore;
import app.telemetry2.RootDetector;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void fillsDeviceInfoAndCountsTheFirstLaunchOnce() {
        Context context = RuntimeEnvironment.getApplication();
        ScheduledTaskManager scheduler = new ScheduledTaskManager();
        try {
            DeviceInfoCollector collector = new DeviceInfoCollector(context, new RootDetector(scheduler, context));
            DeviceInfo info = collector.getDeviceInfo();

            assertEquals(Build.MODEL, info.model);
            assertEquals(Build.MANUFACTURER, info.manufacturer);
            assertEquals(480, info.getDensityDpi());
            assertEquals(1233, info.screenResolution.x);
            assertNotNull(info.orientation);
            // Robolectric starts each test with empty preferences, so both flags start out true.
            assertTrue(info.firstLaunch);
            assertTrue(info.firstLaunchAfterUpgrade);

            PreferenceStore store = new PreferenceStore(context);
            collector.markAppLaunched(store);
            // A second collector is built after markAppLaunched has written the launch state, so
            // both flags must now read false.
            DeviceInfo next = new DeviceInfoCollector(context, new RootDetector(scheduler, context)).getDeviceInfo();
            assertFalse(next.firstLaunch);
            assertFalse(next.firstLaunchAfterUpgrade);

            // Two separate DeviceIdStore instances must return the same id, so the id has to
            // persist beyond a single object.
            String id = new DeviceIdStore().getDeviceId(context);
            assertEquals(id, new DeviceIdStore().getDeviceId(context));
        } finally {
            scheduler.close();
        }
    }
}
