/*
 * Builds the Java side of LMI components directly and checks what they report back through
 * NativeCalls, which records the calls made toward native code. Before each test, load drains any
 * calls recorded earlier. calls() idles the main looper and then takes the text recorded since,
 * with one call per line. Battery and location are fed through Android system services shadowed by
 * Robolectric. The microphone, displays, scheduler and render view are judged by their return
 * values and the native calls they produce.
 */
package com.mibevo.lmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import com.mibevo.lmi.audio.AudioInputStream;
import com.mibevo.lmi.ui.Window;
import java.nio.ByteBuffer;
import lmi.standin.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** Battery, location, microphone, displays, scheduler and render view, as the native caller drives them. */
@RunWith(RobolectricTestRunner.class)
public class LmiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void load() {
        NativeCalls.load();
        // Drains calls recorded before the test, so later takes hold only this test's calls.
        NativeCalls.take();
    }

    /**
     * Idles the main looper first, so calls posted to it are recorded before the take.
     */
    static String calls() {
        shadowOf(Looper.getMainLooper()).idle();
        return NativeCalls.take();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        return LmiExample.call(target, name, args);
    }

    @Test
    public void batteryReadsTheStickyIntent() {
        // Before any ACTION_BATTERY_CHANGED sticky broadcast exists, the level reads -1 and the
        // state reads 2.
        BatteryManager none = new BatteryManager(app, 0L);
        assertEquals(-1.0, none.getLevel(), 0);
        assertEquals(2, none.getState());
        assertFalse(none.isMonitoringEnabled());
        // Level 30 on scale 60 gives 0.5, and plugged 1 gives state 0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 60).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 1));
        BatteryManager plugged = new BatteryManager(app, 0L);
        assertEquals(0.5, plugged.getLevel(), 0);
        assertEquals(0, plugged.getState());
    }

    @Test
    public void locationFollowsTheCoarseProviderOnlyWithPermission() {
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        LocationManager location = new LocationManager(app);
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        // Without ACCESS_COARSE_LOCATION the fix must not reach the manager, so the latitude stays
        // at its default of 0.
        location.startUpdates();
        shadowOf(lm).simulateLocation(fix);
        assertEquals(0.0, location.getLatitude(), 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The updates are started again after the grant, because the start made without the
        // permission is not expected to deliver fixes.
        location.startUpdates();
        shadowOf(lm).simulateLocation(fix);
        // Idling lets the delivered fix be handled before the coordinates are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, location.getLatitude(), 0);
        assertEquals(11.6, location.getLongitude(), 0);
    }

    @Test
    public void microphoneCapturesBetweenStartAndRelease() {
        // Constructing the stream without RECORD_AUDIO is expected to throw.
        assertThrows(Exception.class, () -> new AudioInputStream(app, 48000, true, false, false, false));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioInputStream mic = new AudioInputStream(app, 48000, true, false, false, false);
        ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
        // Before start and after release a read returns -1; while the stream is started, a read
        // fills the whole 1024-byte direct buffer.
        assertEquals(-1, mic.read(buffer));
        mic.start();
        assertEquals(1024, mic.read(buffer));
        mic.release();
        assertEquals(-1, mic.read(buffer));
    }

    @Test
    public void displaysAndTheirChangesReachNative() {
        // The 16-byte direct buffer is handed to native with each added display, reported as
        // "wrapper of 16 bytes".
        ScreenManager screens = new ScreenManager(app, ByteBuffer.allocateDirect(16));
        assertTrue(screens.start());
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        assertTrue(calls().startsWith("displayAdded(" + id + ", wrapper of 16 bytes)"));
        assertEquals(400, screens.getRealWidth(id));
        // Two ids are expected: the default display and the one just added.
        assertEquals(2, screens.getDisplayIds().length);
        // An unknown id such as 99 gets the name "Null Screen".
        assertEquals("Null Screen", screens.getName(99));
        screens.stop();
        ShadowDisplayManager.removeDisplay(id);
        // After stop, removing a display records no call.
        assertEquals("", calls());
    }

    @Test
    public void schedulerRunsNativeCallbacksOnTheAskedThread() throws Exception {
        call(Scheduler.INSTANCE, "runOnThreadBlockingNative", 0, 1L, 2L);
        call(Scheduler.INSTANCE, "runOnThreadBlockingNative", 1, 3L, 4L);
        call(Scheduler.INSTANCE, "runOnThreadBlockingNative", 2, 5L, 6L);
        // Three requests give two lines: thread 0 runs the callback on the calling thread, thread
        // 1 runs it on another thread, and thread 2 produces no callback; the two longs are echoed
        // in each onThreadCallback.
        String[] lines = calls().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("onThreadCallback(1, 2) [" + Thread.currentThread().getName()));
        assertTrue(lines[1], lines[1].startsWith("onThreadCallback(3, 4)") && !lines[1].contains(Thread.currentThread().getName()));
    }

    @Test
    public void renderViewReportsLayoutTouchAndSurfaceInDp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getResources().getDisplayMetrics().density = 2f;
        Window window = new Window(activity, 1L);
        call(window, "setContentViewOnUiThread", activity, 100, 50, 0, 0);
        // Drains the calls made while the content view was set, so the next assertion sees only
        // the layout, touch and surface calls.
        calls();
        window.layout(100, 0, 501, 200);
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 20, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 40, 20, 0));
        window.setVirtualSurfaceTexture(200, 100);
        // With density 2, a layout from 100 to 501 wide and 200 high becomes width 201 (401 halved
        // and rounded up), height 100 and left 50; the DOWN touch at (40, 20) becomes (20, 10) and
        // the CANCEL adds nothing; the 200x100 surface becomes 100x50; the replaceAll strips the
        // thread tag after each call.
        assertEquals("notifyLayoutChanged(201, 100, 50, 0)\nnotifyTouchEvent(0, 0, 20, 10)\n"
                + "notifySurfaceTextureAvailable(100, 50)\nnotifySurfaceTextureSizeChanged(100, 50)\n", calls().replaceAll(" \\[.*", ""));
        // After stopCallbacks, a touch records nothing.
        call(window, "stopCallbacks");
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 20, 0));
        assertEquals("", calls());
    }
}
