/*
 * Obtains an AudioCentral from AudioCentralManager by token and checks its route list, current
 * route, Bluetooth SCO handling and audio focus against shadowed AudioManager and Bluetooth
 * services. Output devices are set through the AudioManager shadow. Broadcasts and device changes
 * take effect only after the main looper is idled. Listeners registered with native handles report
 * through NativeCalls, whose recorded text the tests search. Each test releases its token at the
 * end, so the next obtain builds a new central.
 */
package com.mibevo.lmi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kotlin.Unit;
import lmi.standin.NativeCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** Route choice, SCO handling and focus of AudioCentral, as AudioCentralManager hands it out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCentralTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);

    @Before
    public void load() {
        NativeCalls.load();
        // Drains calls recorded before the test, so later searches see only this test's calls.
        NativeCalls.take();
    }

    /**
     * Replaces the shadow's output devices with one device per given type, in the given order.
     */
    private void devices(int... types) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (int t : types) list.add(AudioDeviceInfoBuilder.newBuilder().setType(t).build());
        shadowOf(am).setOutputDevices(list);
    }

    /**
     * Joins the route type names with commas, for example "Earpiece,Speaker".
     */
    private static String types(AudioRoute[] routes) {
        return Arrays.stream(routes).map(r -> r.getType().name()).collect(Collectors.joining(","));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts an SCO audio state and idles, so the receiver has handled it before the caller
     * checks anything.
     */
    private void sco(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        idle();
    }

    @Test
    public void routesFollowTheDevices() {
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        Object token = new Object();
        AudioCentral central = AudioCentralManager.INSTANCE.obtain(app, token);
        // Handle 7 is echoed as onDevicesChanged(7) when the devices change.
        central.registerDevicesChangedListenerNative(7L);
        idle();
        assertEquals("Earpiece,Speaker", types(central.getAvailableAudioRoutes()));
        // With an earpiece and a speaker, the earpiece is the starting route.
        assertEquals(AudioRouteType.Earpiece, central.getCurrentAudioRoute().getType());
        // a wired headset hides the earpiece; a user choice that is gone falls back to the first route
        central.selectAudioRoute(central.getAvailableAudioRoutes()[0]);
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET);
        // Passing true to addOutputDevice notifies the registered device callbacks, which is how
        // the central learns of the change.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        idle();
        // Earpiece is gone from the list, and the rest keep the order speaker, wired headphones,
        // wired headset, USB headset.
        assertEquals("Speaker,WiredHeadphones,WiredHeadset,UsbHeadset", types(central.getAvailableAudioRoutes()));
        assertTrue(NativeCalls.take().contains("onDevicesChanged(7)"));
        assertEquals(AudioRouteType.Speaker, central.getCurrentAudioRoute().getType());
        AudioCentralManager.INSTANCE.release(token);
        // After release, obtaining with the same token yields a new instance.
        assertNotSame(central, AudioCentralManager.INSTANCE.obtain(app, token));
        AudioCentralManager.INSTANCE.release(token);
    }

    @Test
    public void scoIsReportedWhenConnectedAndGivenUpAfterTheRetryLimit() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // The headset proxy with one connected device named "Headset" gives the SCO route that
        // name.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        Object token = new Object();
        AudioCentral central = AudioCentralManager.INSTANCE.obtain(app, token);
        central.registerAudioRouteListenerNative(5L);
        idle();
        // The SCO route is third, after Earpiece and Speaker.
        AudioRoute sco = central.getAvailableAudioRoutes()[2];
        assertEquals("Headset", sco.getOutput().getName());
        List<Boolean> granted = new ArrayList<>();
        // Only the first holder's callback is recorded; a second holder locking does not fire it
        // again, so granted stays [true].
        central.getAudioFocus().lock(token, g -> { granted.add(g); return Unit.INSTANCE; });
        central.getAudioFocus().lock("second", g -> Unit.INSTANCE);
        assertEquals(List.of(true), granted);
        // Holding focus switches the mode to MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        central.selectAudioRoute(sco);
        idle();
        // Selecting SCO leaves the current route at Earpiece until SCO reports that it is
        // connected.
        assertEquals(AudioRouteType.Earpiece, central.getCurrentAudioRoute().getType());
        // Drains calls, so the next search sees only the route change caused by the connection.
        NativeCalls.take();
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(sco, central.getCurrentAudioRoute());
        assertTrue(NativeCalls.take().contains("onAudioRouteChanged(5, AudioRoute(type=BluetoothSco"));
        // Four disconnect reports are expected to pass the retry limit, after which SCO is given
        // up and the route falls back to Speaker.
        for (int i = 0; i < 4; i++) sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        central.getAudioFocus().unlock("second");
        // Both holders unlock before the checks; only then is focus expected to be unrequested and
        // the mode back to MODE_NORMAL.
        central.getAudioFocus().unlock(token);
        assertEquals(AudioRouteType.Speaker, central.getCurrentAudioRoute().getType());
        assertFalse(central.getAudioFocus().getRequested());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        AudioCentralManager.INSTANCE.release(token);
    }
}
