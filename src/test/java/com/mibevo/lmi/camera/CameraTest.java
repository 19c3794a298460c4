/*
 * Registers five shadowed cameras with the CameraManager, starts VideoManager's device detection
 * and checks which ids are listed. It then reads the name, facing and capabilities of one camera
 * through VideoRecorder. Each camera gets sensor orientation 90, the LIMITED hardware level, one
 * capability, two target frame-rate ranges and a single 640x480 output size in the given format.
 * Detection completes asynchronously, so the test idles the main looper until devices appear.
 */
package com.mibevo.lmi.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import java.util.Arrays;
import lmi.standin.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Camera list (the first usable camera per lens facing: no monochrome, YUV only) and the capabilities of one camera, through CameraX. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static CameraCharacteristics camera(int facing, int capability, int format) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {capability});
        // The fps ranges become frame durations in nanoseconds: 15-30 gives 1e9/30 = 33333333 to
        // 1e9/15 = 66666666, and 24-24 gives 41666666 at both ends.
        sc.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(24, 24)});
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(format, new Size(640, 480)).build());
        return c;
    }

    @Test
    public void listsOneUsableCameraPerFacingWithItsCapabilities() throws Exception {
        NativeCalls.load();
        // Drains earlier calls, so the later take starts with this test's device-change
        // notification.
        NativeCalls.take();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        int yuv = ImageFormat.YUV_420_888;
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 0, yuv));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, 0, yuv));
        shadowOf(cameras).addCamera("2", camera(CameraCharacteristics.LENS_FACING_FRONT,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME, yuv));
        shadowOf(cameras).addCamera("3", camera(CameraCharacteristics.LENS_FACING_EXTERNAL, 0, ImageFormat.RAW_SENSOR));
        shadowOf(cameras).addCamera("4", camera(CameraCharacteristics.LENS_FACING_FRONT, 0, yuv));
        VideoManager manager = new VideoManager(app, 3L);
        manager.startDeviceDetector();
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all.
        for (int i = 0; i < 500 && manager.getDevices().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Camera 1 is a second back camera, 2 is monochrome and 3 offers only RAW_SENSOR, so only
        // 0 (the first back camera) and 4 (front) are listed.
        assertArrayEquals(new String[] {"0", "4"}, manager.getDevices());
        // Handle 3, given to VideoManager, appears in the change notification.
        assertTrue(NativeCalls.take().startsWith("nativeProcessDeviceChange(3)"));

        // Camera 1 is not listed but can still be opened by id, and by default it is named "Back".
        VideoRecorder recorder = new VideoRecorder(app, "1", 4L);
        assertEquals("Back", recorder.getName());
        assertEquals(CameraPosition.Back.getJniValue(), recorder.getFacing());
        assertEquals("[I420-640x480@[33333333-66666666], I420-640x480@[41666666-41666666]]",
                Arrays.toString(recorder.getVideoCapabilities()));
        // With showAllSupportedCameras on, the second back camera is named "Back 2"; the flag is a
        // top-level property, so it is reset afterwards to keep other tests unaffected.
        VideoManagerKt.setShowAllSupportedCameras(true);
        assertEquals("Back 2", new VideoRecorder(app, "1", 4L).getName());
        VideoManagerKt.setShowAllSupportedCameras(false);
    }
}
