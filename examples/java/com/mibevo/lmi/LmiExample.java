/*
 * Plays the native caller's role for the library's Android classes under Robolectric. It feeds
 * each class fake system state through shadows (a battery broadcast, a location fix, displays,
 * audio devices with a Bluetooth headset, and cameras), calls its entry points directly or by
 * reflection, and prints what each returns. NativeCalls collects the calls meant for native code,
 * and nativeCalls() idles the main looper, then drains and prints them. All sections run in order
 * in one test and share the application and the permissions granted at the start.
 */
package com.mibevo.lmi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.ImageFormat;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import com.mibevo.lmi.audio.AudioCentral;
import com.mibevo.lmi.audio.AudioCentralManager;
import com.mibevo.lmi.audio.AudioInputStream;
import com.mibevo.lmi.audio.AudioRoute;
import com.mibevo.lmi.camera.VideoManager;
import com.mibevo.lmi.camera.VideoRecorder;
import com.mibevo.lmi.ui.Window;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import lmi.standin.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Does the native caller's part for com.mibevo.lmi and prints what each job returned, and the calls
 * that reached the native stand-in (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class LmiExample {
    /**
     * The Robolectric application, used as the context by every section.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper, so callbacks posted by receivers and
        // listeners have run before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void nativeCalls() {
        idle();
        // The (?m) flag makes ^ match at the start of each line, so every recorded line gets the "
        // native: " prefix.
        System.out.print(NativeCalls.take().replaceAll("(?m)^", "  native: "));
    }

    /** JNI reaches the private entry points; here reflection does. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared by the target's own class are searched, not inherited ones. A
        // method matches by name and argument count alone, so the first overload with the right
        // arity wins.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // The entry points are private, and without this invoke throws
                // IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Reached only when no declared method has that name and arity.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        // Called first, before any library class is created or called.
        NativeCalls.load();
        // Granted up front so the location, microphone and Bluetooth sections run with their
        // permissions in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT);

        System.out.println("== scheduler");
        // Two runs with different argument sets, so the native calls printed next can be told
        // apart.
        call(Scheduler.INSTANCE, "runOnThreadBlockingNative", 0, 100L, 200L);
        call(Scheduler.INSTANCE, "runOnThreadBlockingNative", 1, 101L, 201L);
        nativeCalls();

        System.out.println("== battery");
        // A sticky broadcast stays with the system, so the reader gets it on registering without a
        // new event. Level 45 of scale 100 is read with no power source plugged in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
        // This is the library's BatteryManager, which is why the extras above use the full
        // android.os name.
        BatteryManager battery = new BatteryManager(app, 1L);
        System.out.println("level = " + battery.getLevel() + ", state = " + battery.getState() + " (1 = on battery)");

        System.out.println("== location");
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        // The network provider is enabled before startUpdates, so it is available when updates are
        // requested.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        LocationManager location = new LocationManager(app);
        location.startUpdates();
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAltitude(34);
        shadowOf(lm).simulateLocation(fix);
        // The simulated fix is delivered through the main looper, so idling is needed before the
        // getters see it.
        idle();
        System.out.println("latitude = " + location.getLatitude() + ", longitude = " + location.getLongitude()
                + ", altitude = " + location.getAltitude());
        location.stopUpdates();

        System.out.println("== microphone");
        AudioInputStream mic = new AudioInputStream(app, 48000, false, true, true, true);
        mic.start();
        ByteBuffer pcm = ByteBuffer.allocateDirect(4096);
        System.out.println("read = " + mic.read(pcm) + " bytes");
        mic.release();
        // Shows what read returns once the stream has been released.
        System.out.println("read after release = " + mic.read(pcm));

        System.out.println("== displays");
        ScreenManager screens = new ScreenManager(app, ByteBuffer.allocateDirect(8));
        screens.start();
        // Robolectric qualifier strings: a 640x480 dp display is added after start(), then changed
        // to 800x600 dp landscape. Draining after each step shows what each change produced.
        int second = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        nativeCalls();
        ShadowDisplayManager.changeDisplay(second, "w800dp-h600dp-land");
        nativeCalls();
        // Covers the default display as well as the added one.
        for (int id : screens.getDisplayIds()) {
            System.out.println("display " + id + " '" + screens.getName(id) + "': " + screens.getRealWidth(id) + "x"
                    + screens.getRealHeight(id) + ", density " + screens.getDensity(id) + ", rotation "
                    + screens.getRotation(id) + ", default " + screens.isDefaultDisplay(id));
        }
        screens.stop();

        System.out.println("== audio routes");
        AudioManager am = app.getSystemService(AudioManager.class);
        // The shadow's device lists are what AudioManager reports. The outputs end with the
        // Bluetooth SCO device.
        shadowOf(am).setInputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_MIC), device(AudioDeviceInfo.TYPE_WIRED_HEADSET),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        shadowOf(am).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                device(AudioDeviceInfo.TYPE_WIRED_HEADSET), device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // BluetoothHeadset has no public constructor, so the shadow creates one. With the device
        // added as connected and the headset set as the adapter's HEADSET proxy, a HEADSET profile
        // lookup yields one connected device.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice btHeadset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(btHeadset).setName("Car kit");
        shadowOf(headset).addConnectedDevice(btHeadset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // One token obtains the AudioCentral, locks and unlocks focus, and releases it.
        Object token = new Object();
        AudioCentral central = AudioCentralManager.INSTANCE.obtain(app, token);
        // Registered before idle(), so route and device changes posted on the main looper are
        // reported through these handles.
        central.registerAudioRouteListenerNative(11L);
        central.registerDevicesChangedListenerNative(12L);
        idle();
        System.out.println("routes = " + Arrays.toString(central.getAvailableAudioRoutes()));
        // The callback is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        central.getAudioFocus().lock(token, granted -> {
            System.out.println("focus granted = " + granted);
            return kotlin.Unit.INSTANCE;
        });
        nativeCalls();
        // The last available route is taken as the SCO route named in the print below.
        AudioRoute sco = central.getAvailableAudioRoutes()[central.getAvailableAudioRoutes().length - 1];
        central.selectAudioRoute(sco);
        idle();
        // Read before the SCO connected broadcast, while the selection is still waiting on it.
        System.out.println("after selecting SCO, until SCO connects: current = " + central.getCurrentAudioRoute());
        // Reports SCO audio as connected, which the previous print was made before.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        nativeCalls();
        System.out.println("current = " + central.getCurrentAudioRoute() + ", mode = " + am.getMode());
        // Focus is unlocked with the same token before the token is released.
        central.getAudioFocus().unlock(token);
        AudioCentralManager.INSTANCE.release(token);

        System.out.println("== render view");
        // setup() takes the activity through create, start and resume, so it has a window for the
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = new Window(activity, 5L);
        // Reflection stands in for the native caller on these private UI-thread entry points.
        call(window, "setContentViewOnUiThread", activity, 320, 240, 0, 0);
        call(window, "setVisibilityOnUiThread", 0);
        idle();
        // The window is laid out at 640x480 while the virtual surface texture is 320x240.
        window.layout(0, 0, 640, 480);
        window.setVirtualSurfaceTexture(320, 240);
        long t = SystemClock.uptimeMillis();
        // A down, move and up gesture sharing down time t, with event times 10 ms apart, in window
        // coordinates.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 60, 0));
        // Called with null and zero size after the gesture, and the next print shows what
        // getSurfaceTexture then returns.
        window.setVirtualSurfaceTexture(null, 0, 0);
        nativeCalls();
        System.out.println("surface texture = " + window.getSurfaceTexture());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        System.out.println("key consumed by the key hook = " + window.onKeyPreIme(KeyEvent.KEYCODE_A, key));

        System.out.println("== cameras");
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Two cameras: id 0 back-facing with sensor orientation 90, and id 1 front-facing with
        // 270.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        VideoManager videoManager = new VideoManager(app, 9L);
        videoManager.startDeviceDetector();
        // Detection completes asynchronously. The loop polls up to 300 times, 10 ms apart (about 3
        // s), idling the looper each time, and stops as soon as any device appears.
        for (int i = 0; i < 300 && videoManager.getDevices().length == 0; i++) {
            idle();
            Thread.sleep(10);
        }
        nativeCalls();
        System.out.println("devices = " + Arrays.toString(videoManager.getDevices()));
        for (String id : videoManager.getDevices()) {
            // These recorders only read properties and are never started.
            VideoRecorder recorder = new VideoRecorder(app, id, 10L);
            System.out.println("camera " + id + ": " + recorder.getName() + ", facing " + recorder.getFacing() + ", torch "
                    + recorder.getTorchAvailable() + ", capabilities " + Arrays.toString(recorder.getVideoCapabilities()));
        }
        VideoRecorder recorder = new VideoRecorder(app, "0", 10L);
        // Starts camera 0 at 640x480, one of the YUV_420_888 output sizes given in camera().
        System.out.println("start = " + recorder.start("I420", 640, 480, 33_333_333L));
        // 200 rounds of idling and 10 ms sleeps, about 2 s, give the camera pipeline time before
        // its state is read.
        for (int i = 0; i < 200; i++) {
            idle();
            Thread.sleep(10);
        }
        System.out.println("camera state = " + com.mibevo.lmi.camera.VideoManagerKt.getGlobalProvider().getAvailableCameraInfos().get(0).getCameraState().getValue());
        recorder.stop();
        nativeCalls();
        System.out.println("frames: none, Robolectric's camera device never fills the ImageAnalysis reader, so nativeFrameReceived"
                + " is not reached here");
    }

    private static CameraCharacteristics camera(int facing, int orientation) {
        // Sets facing, sensor orientation, the LIMITED hardware level, a capability list, target
        // FPS ranges 15–30 and 30–30, and YUV_420_888 output sizes 640x480 and 1280x720.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
        sc.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        return c;
    }

    private static AudioDeviceInfo device(int type) {
        // Only the type is set, which is all this code distinguishes devices by.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
