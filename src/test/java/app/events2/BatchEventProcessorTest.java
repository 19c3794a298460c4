/*
 * Drives BatchEventProcessor with real collaborators: an EventCollector buffer, a
 * ScheduledTaskManager, a PluginRegistry holding an Encryptor under id 20, FeatureFlags, and a
 * preparation callback that records what it receives. Tests add EventInfo objects and apply
 * MapConfigNode configurations built by config(). They then take batches with nextEventsBulk or
 * nextEvents and answer them with updateResultForDispatch. The checks cover encrypted texts in
 * built events, batches written to the store from EventStoreFactory and held pending until
 * answered, disk backup moving stored events back into the buffer, and configuration that drops
 * snapshots and cpu metrics.
 */
package app.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.store.CryptoRegistry;
import analytics.store.DataCipher;
import analytics.store.EventStoreFactory;
import app.events.Event;
import app.events.EventCollector;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events.Payload;
import app.events.ViewElementInfo;
import app.monitor.ElementGroup;
import app.monitor2.DeviceStateMonitor;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.report.EventManager;
import app.report.SessionService;
import app.tasks.ScheduledTaskManager;
import app.tasks.TaskScheduler;
import app.telemetry.DeviceInfo;
import app.telemetry.SystemMetrics;
import app.telemetry2.BatteryLevelProvider;
import app.telemetry2.ConfigParser;
import config.Encryptor;
import config.FeatureFlags;
import config.MapConfigNode;

@RunWith(RobolectricTestRunner.class)
public class BatchEventProcessorTest {

    final Context context = RuntimeEnvironment.getApplication();
    final EventCollector<Event> buffer = new EventCollector<>();
    final ScheduledTaskManager scheduler = new ScheduledTaskManager();
    /**
     * The cipher is kept in a field so the test can compute the expected ciphertext of "secret"
     * itself and compare it with the built event.
     */
    final DataCipher aes = CryptoRegistry.createDefaultCipher(1, null, Base64.encodeToString(new byte[16], Base64.NO_WRAP));
    final PluginRegistry registry = new PluginRegistry();
    {
        // Instance initializers and field initializers run in textual order, so the Encryptor is
        // registered before the queue field below is constructed with this registry.
        registry.plugins.put(20, new Encryptor("key-1", aes));
    }
    /**
     * A dynamic proxy implementing RequestData whose handler returns null for every method call.
     */
    final EventManager.RequestData requestData = (EventManager.RequestData) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{EventManager.RequestData.class}, (p, m, a) -> null);
    final FeatureFlags flags = new FeatureFlags();
    /**
     * Collects every list handed to the processor's preparation callback. The callback returns a
     * new list, so the processor never holds the prepared list itself.
     */
    final List<Event> prepared = new ArrayList<>();
    final BatchEventProcessor queue = new BatchEventProcessor(context, new AppState(), buffer, () -> true,
            new EventSynchronizer(), null, scheduler, requestData, flags,
            new DeviceStateMonitor(new BatteryLevelProvider(context), new DeviceInfo(), new FeatureFlags()), () -> { },
            new SessionService(context), registry, events -> {
                prepared.addAll(events);
                return new ArrayList<>(events);
            });

    @After
    public void close() {
        scheduler.close();
    }

    /**
     * Takes alternating key/value pairs. With no arguments it yields an empty configuration; an
     * odd count throws on the last key, and a non-String key fails its cast.
     */
    static MapConfigNode config(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new MapConfigNode(map, 0, ConfigParser.getInstance());
    }

    /**
     * Fills the tree node, screen names state and metrics (cpu 7) on the given info and returns
     * that same object, so calls can be nested inside addEvent.
     */
    static EventInfo info(EventInfo info) throws Exception {
        info.setTreeNode(new ElementGroup("defaultScreen", 2));
        info.setLocatorInfo(new ScreenTracker.ScreenNamesState("Home", null, "MainActivity"));
        info.setMetrics(new SystemMetrics());
        info.getMetrics().json.put("cpu", 7);
        return info;
    }

    @Test
    public void infosAreBuiltEncryptedStoredAndCrawledBack() throws Exception {
        // With disk backup off, this configuration does not move stored events back into the
        // buffer while the batch is being built and checked.
        queue.applyConfig(config("diskBackup", false));
        EventInfo click = info(new EventInfo("s1", EventType.clickMap));
        ViewElementInfo secret = new ViewElementInfo();
        secret.text = "secret";
        secret.cipherId = "1";
        click.addElements(Collections.singletonList(secret));
        queue.addEvent(click);
        // This info, built with the other EventInfo constructor, comes out as a survey event; the
        // clickMap info above becomes a userEvent.
        queue.addEvent(info(new EventInfo("s1", "src", 2, null, null)));

        // Returns the session id and the ids of the stored events, and leaves the built events in
        // currentCache in the order they were added.
        Pair<String, List<Integer>> batch = queue.nextEventsBulk();
        EventImpl built = (EventImpl) queue.currentCache.get(0);
        assertEquals(EventType.userEvent, built.getType());
        assertEquals(EventType.survey, queue.currentCache.get(1).getType());
        assertEquals("key-1", built.getEncryption());
        String text = new JSONObject(built.getDesc()).getJSONArray("texts").getJSONObject(0).getString("text");
        // The expected text is "__ENC_", then the no-wrap Base64 of the cipher output for the
        // UTF-8 bytes of "secret", then "_". The event's encryption field carries the Encryptor's
        // "key-1".
        assertEquals("__ENC_" + Base64.encodeToString(aes.encrypt("secret".getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP) + "_", text);

        // the batch is in the store, and pending until the dispatch is answered
        assertEquals("s1", batch.first);
        assertEquals(2, batch.second.size());
        assertEquals(batch, queue.getPendingBatch());
        int stored = 0;
        // The stored events for the batch's session and ids are counted by iterating what the
        // store returns.
        for (Event ignored : new EventStoreFactory(context).createStore().getEventsByIds(batch.first, batch.second)) {
            stored++;
        }
        assertEquals(2, stored);
        // A successful answer for both events clears the pending batch.
        queue.updateResultForDispatch(true, 2, 1);
        assertNull(queue.getPendingBatch());

        // with disk backup on, a configuration update crawls the stored session back into the queue
        assertTrue(buffer.isEmpty());
        queue.applyConfig(config());
        // The crawl runs as a Custom task, so the test waits for the scheduler before checking.
        // The buffer then holds both events and the store is empty: they were moved, not copied.
        scheduler.awaitTasks(5, TaskScheduler.TaskType.Custom);
        assertEquals(2, buffer.size());
        assertTrue(new EventStoreFactory(context).createStore().isEmpty());
    }

    @Test
    public void nextEventsArePreparedForStoreOnlyWhileBatchReportingIsOn() throws Exception {
        // flags is the same FeatureFlags object the processor was built with, so changing it
        // affects the processor without rebuilding it.
        flags.applyConfig(config("batchReporting", false));
        queue.applyConfig(config("diskBackup", false));
        queue.addEvent(info(new EventInfo("s1", EventType.clickMap)));
        assertEquals(1, queue.nextEvents().size());
        assertTrue(prepared.isEmpty());
        // Answers the first batch, so the next nextEvents call starts from the newly added event
        // alone.
        queue.updateResultForDispatch(true, 1, 1);

        flags.applyConfig(config("batchReporting", true));
        queue.applyConfig(config("diskBackup", false));
        queue.addEvent(info(new EventInfo("s1", EventType.clickMap)));
        assertEquals(1, queue.nextEvents().size());
        // With batchReporting on, the one event taken also reaches the preparation callback.
        assertEquals(1, prepared.size());
    }

    @Test
    public void configTurnsOffSnapshotsAndCpuMetrics() throws Exception {
        queue.applyConfig(config("diskBackup", false));
        EventInfo tap = info(new EventInfo("tap", EventType.domEvent));
        tap.setPageState(new Payload(new byte[10], 10));
        queue.addEvent(tap);

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("cpu", false);
        // The event read from the buffer after this configuration has no snapshot and no cpu key
        // in its metrics, although its info carried a 10-byte page state and cpu 7.
        queue.applyConfig(config("diskBackup", false, "takeSnapshot", false, "monitorMetrics", metrics));
        Event event = buffer.iterator().next();
        assertNull(event.getSnapshot());
        assertFalse(new JSONObject(event.getDesc()).getJSONObject("metrics").has("cpu"));
    }
}
