/*
 * Exercises DomBlobEventQueue over an EventCollector buffer and an AppState, and separately checks
 * EventRouter delivery. info() builds a domEvent EventInfo with the fields the queue reads: start
 * time, integration id "Home", an empty capture, a 1000-byte page state and metrics with cpu 7.
 * Tests add infos, take batches with nextEvents, and report outcomes with updateResultForDispatch.
 * They check the event JSON, byte-limit splitting, and return of unsent events to the buffer.
 */
package app.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.events.BaseEvent;
import app.events.EventCollector;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.monitor2.DeviceStateMonitor;
import app.overlay.AppState;
import app.report.SessionService;
import app.telemetry.DeviceInfo;
import app.telemetry.SystemMetrics;
import app.telemetry2.BatteryLevelProvider;
import config.FeatureFlags;
import device.DeviceIdStore;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    final Context context = RuntimeEnvironment.getApplication();
    final EventCollector<BaseEvent> buffer = new EventCollector<>();
    final AppState appState = new AppState();
    final DomBlobEventQueue queue = new DomBlobEventQueue(context, new DeviceIdStore(), appState, buffer,
            () -> true, new EventSynchronizer(), new SessionService(context), null, null, null,
            new DeviceStateMonitor(new BatteryLevelProvider(context), new DeviceInfo(), new FeatureFlags()), null);

    EventInfo info(long time) throws Exception {
        EventInfo info = new EventInfo("tap", EventType.domEvent);
        info.setStartTime(time);
        info.setIntegrationId("Home");
        info.setCapture(app.event.EmptyJsonSupplier.EMPTY);
        info.setPageState(new app.events.Payload(new byte[1000], 1000));
        info.setMetrics(new SystemMetrics());
        info.getMetrics().json.put("cpu", 7);
        return info;
    }

    @Test
    public void busDeliversToTheRegisteredCallback() {
        // Only a ViewTouched callback is registered, so the Background dispatch reaches nobody.
        // The callback receives the same EventData object that was dispatched.
        EventRouter router = new EventRouter();
        List<EventData> got = new ArrayList<>();
        router.registerCallback(EventDispatcher.EventType.ViewTouched, got::add);
        EventData data = new EventData("Touch");
        router.dispatch(EventDispatcher.EventType.ViewTouched, data);
        router.dispatch(EventDispatcher.EventType.Background, new EventData("Bg"));
        assertEquals(1, got.size());
        assertSame(data, got.get(0));
    }

    @Test
    public void addedInfoComesOutAsEventWithJson() throws Exception {
        queue.addEvent(info(1234L));
        List<? extends BaseEvent> batch = queue.nextEvents();
        assertEquals(1, batch.size());
        EventImpl event = (EventImpl) batch.get(0);
        assertEquals(EventType.domEvent, event.getType());
        assertEquals("Home", event.getIntegrationId());
        JSONObject json = new JSONObject(event.getDesc());
        // The description JSON has a key named after the event type, plus the metrics and a
        // timeStamp taken from the info's start time.
        assertTrue(json.has(EventType.domEvent.name));
        assertEquals(7, json.getJSONObject("metrics").getInt("cpu"));
        assertEquals(1234L, json.getLong("timeStamp"));
    }

    @Test
    public void byteLimitSplitsBatchesAndFailuresGoBack() throws Exception {
        // Three infos, each carrying 1000 bytes of page state.
        for (int i = 0; i < 3; i++) {
            queue.addEvent(info(i));
        }
        appState.inBackground = false;
        // With a 2500-byte limit, two events of about 1000 bytes each fit and the third does not,
        // so the first batch holds 2.
        queue.batchSizeLimit = app.events.BatchLimits.of(2500);
        List<BaseEvent> first = new ArrayList<>(queue.nextEvents());
        assertEquals(2, first.size());
        // one of two sent: the second goes back to the head of the buffer
        queue.updateResultForDispatch(false, 1, 0);
        List<? extends BaseEvent> retry = queue.nextEvents();
        assertEquals(2, retry.size());
        assertSame(first.get(1), retry.get(0));
        assertTrue(buffer.isEmpty());
    }
}
