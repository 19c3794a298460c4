/*
 * Tests the event pipeline on a session started as the module starts it. Taps, reportEvent, router
 * dispatches and Agent calls pass through the root's chains into its queue, and queued() rebuilds
 * the entries as the upload would. start() stops the dispatch loop so nothing leaves the queue,
 * and configure loads the test server's configuration file with one key added. The later tests
 * build ThirdPartyEventHandler, PayloadMasker, FeatureFlags and ProcessorChain directly and check
 * each one's rules with config nodes made from JSON.
 */
package app.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.text.MeasuredText;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agent.core.Agent;
import agent.core.AgentBase;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventQueue;
import app.input.EditTextAdapter;
import config.FeatureFlags;
import sdk.StoryboardHost;

/**
 * The event pipeline on a session the Storyboard module started: bus events through the root's
 * consumer and chains into its queue, then the stages' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    StoryboardHost host;
    AgentBase root;

    /**
     * Starts the session as the module does, the activity resumed after it: its screen event is the
     * first in the queue, and no upload takes the queued events.
     */
    void start() throws Exception {
        host = new StoryboardHost();
        // Starts against the test server's URL; host.idle then lets the queued start work run
        // before the delegate is read.
        host.module.start(host.url, "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d", false, false, Arguments.createArray(), false, 0, null);
        host.idle(1500);
        root = Agent.getDelegate();
        // With the loop stopped, every event stays in the queue for queued() to read.
        root.dispatchLoop.stop();
        // The pause and resume put the screen event first, so each test's own events begin at
        // index 1.
        new Instrumentation().callActivityOnPause(host.activity);
        new Instrumentation().callActivityOnResume(host.activity);
    }

    @After
    public void stop() {
        // host is null when a test never calls start(), as the third-party and masker tests do, so
        // there is nothing to stop.
        if (host != null) {
            Agent.stop();
            host.server.stop();
        }
    }

    /** The stand-in's configuration with one key more, loaded as the fetch loads it. */
    void configure(String key, Object value) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(host.server.configFile), StandardCharsets.UTF_8));
        // The file is read again on each call, so the loaded JSON holds only this call's extra key
        // and not those of earlier calls.
        root.configManager.loadConfiguration(config.put(key, value).toString(), 0);
    }

    /** The events the root's queue holds, as it builds them for the upload. */
    List<EventImpl> queued() {
        List<EventImpl> events = new ArrayList<>();
        // nativeEvents holds EventInfo entries in queue order; buildEvent turns each one into the
        // EventImpl the upload would send.
        for (EventInfo info : ((EventSynchronizer) root.eventStore).nativeEvents) {
            events.add((EventImpl) ((EventQueue<?>) root.recorder).buildEvent(info));
        }
        return events;
    }

    static JSONObject json(EventImpl event) throws Exception {
        return new JSONObject(event.getDesc());
    }

    @Test
    public void tapAndReportEventRunThroughTheChainsIntoTheQueue() throws Exception {
        start();
        host.tap(host.button);
        WritableMap purchase = Arguments.createMap();
        purchase.putInt("amount", 3);
        host.module.reportEvent("purchase", purchase);

        List<EventImpl> events = queued();
        // The three events are the screen event, the tap and the purchase.
        assertEquals(3, events.size());
        assertEquals("Activity", json(events.get(0)).getJSONObject("userEvent").getString("actionType"));
        JSONObject tap = json(events.get(1)).getJSONObject("userEvent");
        assertEquals("Tap", tap.getString("actionType"));
        assertEquals("Buy", tap.getString("text"));
        assertEquals(0xFF, events.get(1).getSnapshot().getBytes()[0] & 0xFF);
        assertEquals(3, json(events.get(2)).getJSONObject("custom").getJSONObject("extras").getInt("amount"));
        for (EventImpl event : events) {
            // the session's id, the device facts collected at start, the device id
            assertEquals(Agent.getSessionId(), event.getSessionId());
            JSONObject device = json(event).getJSONObject("device");
            // Robolectric's default display density is 160 dpi.
            assertEquals(160, device.getInt("densityDpi"));
            assertTrue(device.getDouble("screenWidth") > 0);
            // Every event must carry the device id that the session identity gives for the
            // application.
            assertEquals(root.sessionIdentity.getDeviceId(root.application),
                    json(event).getJSONObject("identifiers").getString("deviceId"));
            assertEquals(Agent.getSessionId(), json(event).getJSONObject("identifiers").getString("sessionId"));
        }
    }

    @Test
    public void typedTextNeverLeavesUnmaskedAndSnapshotsFollowTheConfiguration() throws Exception {
        start();
        host.tap(host.edit);
        // The text is set after the tap on the field, and the looper runs for SETTLE_MS so that
        // the adapter reports the settled text as one SetText event.
        host.edit.setText("4111 1111 2222");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EditTextAdapter.SETTLE_MS));
        // Tap snapshots are excluded only from this load on: the earlier field tap keeps its
        // snapshot, and the later button tap gets none.
        configure("sensitiveData", new JSONObject("{\"android\":{\"global\":{\"excludeSnapshotOnActions\":[\"Tap\"]}}}"));
        host.tap(host.button);

        List<EventImpl> events = queued();
        // Queue order: screen at 0, field tap at 1, SetText at 2, button tap at 3.
        assertEquals("SetText", json(events.get(2)).getJSONObject("userEvent").getString("actionType"));
        for (EventImpl event : events) {
            // Every event's description is checked, so the typed digits must be masked everywhere,
            // not only in SetText.
            assertFalse(event.getDesc(), event.getDesc().contains("4111"));
        }
        assertNotNull(events.get(1).getSnapshot());
        assertNull(events.get(3).getSnapshot());
    }

    @Test
    public void struggles() throws Exception {
        start();
        // a Button without a click listener: a dead click
        host.tap(host.button);
        // taps on the same place within the time frame: a rage click
        host.button.setOnClickListener(v -> { });
        // With a listener set, these taps are not dead clicks.
        host.tap(host.button);
        host.tap(host.button);

        List<EventImpl> events = queued();
        // The first tap, on the button without a listener, is the dead click; the second has a
        // listener and carries no struggle.
        assertEquals("deadClick", json(events.get(1)).getJSONObject("struggle").getString("type"));
        assertFalse(json(events.get(2)).has("struggle"));
        // the third tap within three seconds, the dead click's included
        assertEquals("rageClick", json(events.get(3)).getJSONObject("struggle").getString("type"));
        // form validation errors on (no native trigger), dead clicks off: the update holds
        configure("struggles", new JSONObject("{\"formValidationError\":{\"enabled\":true},\"deadClick\":{\"enabled\":false}}"));
        // Without the listener this tap would be a dead click if dead clicks were still enabled.
        host.button.setOnClickListener(null);
        host.tap(host.button);
        // Index 4 is the fourth tap; it carries no struggle.
        assertFalse(json(queued().get(4)).has("struggle"));
    }

    @Test
    public void aCheckedBoxIsReportedOnBesideAMeasuredTextRun() throws Exception {
        start();
        // Checked before it is added, so the tap reads the box as on.
        CheckBox box = new CheckBox(host.activity);
        box.setChecked(true);
        ViewGroup screen = (ViewGroup) host.button.getParent();
        // Index 0 puts the box first in the button's parent.
        screen.addView(box, 0);
        // a view that draws part of a measured text (API 29), drawn for the tap's snapshot too
        screen.addView(new View(host.activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint();
                // Draws characters 1 to 4 of the five-character measured text, with context 0 to
                // 5, at x 0 and y 20; the tap's snapshot draws this view too.
                canvas.drawTextRun(new MeasuredText.Builder("Hello".toCharArray()).appendStyleRun(paint, 5, false).build(),
                        1, 4, 0, 5, 0, 20, false, paint);
            }
        }, 1, new ViewGroup.LayoutParams(60, 30));
        // Lets layout and drawing run before the tap.
        host.idle(100);
        host.tap(box);
        assertEquals("ON", json(queued().get(1)).getJSONObject("userEvent").getString("text"));
    }

    @Test
    public void crashReportCarriesExceptionThreadsAndBuildFields() throws Exception {
        start();
        EventData data = new EventData("Error");
        // The property names are the ones the crash report is built from: the exception, the
        // crashing thread, fatality, and other threads mapped to their frames.
        data.properties.put("exception", new IllegalStateException("boom"));
        data.properties.put("currentThread", Thread.currentThread());
        data.properties.put("isFatalException", true);
        data.properties.put("runningThreads", Collections.singletonMap(new Thread("worker"), new StackTraceElement[]{
                new StackTraceElement("a.B", "run", "B.java", 7)}));
        // Dispatched straight through the router rather than thrown, so the test thread keeps
        // running.
        root.eventRouter.dispatch(EventDispatcher.EventType.Error, data);

        // Index 1, right after the screen event.
        JSONObject crash = json(queued().get(1)).getJSONObject("crashReport");
        assertEquals("java.lang.IllegalStateException", crash.getString("exceptionType"));
        assertEquals("boom", crash.getString("exceptionMessage"));
        assertTrue(crash.getString("stackTrace").contains("IllegalStateException: boom"));
        assertEquals(Thread.currentThread().getName(), crash.getString("crashThread"));
        assertTrue(crash.getBoolean("fatal"));
        assertEquals("worker", crash.getJSONArray("threads").getJSONObject(0).getString("name"));
        // Each frame is rendered as class.method(file:line), which gives a.B.run(B.java:7).
        assertTrue(crash.getJSONArray("threads").getJSONObject(0).getString("stackTrace").contains("a.B.run(B.java:7)"));
    }

    @Test
    public void payloadUrlsTakeTheGlobalMasks() throws Exception {
        start();
        // For each listed name, a matching path segment masks the segment after it, and a matching
        // query key masks its value.
        configure("rawCapture", new JSONObject("{\"urlPathAndParamsToMask\":[\"users\",\"token\"]}"));
        EventData data = new EventData("PayLoad");
        data.properties.put("rawhttp", exchange("https://api.example/users/42/cart?token=abc&q=1", "{}"));
        root.eventRouter.dispatch(EventDispatcher.EventType.PayLoad, data);
        // users hides 42 as ** and token hides abc as ***, while the unlisted q=1 stays.
        assertEquals("https://api.example/users/**/cart?token=***&q=1", ((EventSynchronizer) root.eventStore)
                .nativeEvents.peekLast().getCapture().create().getString("url"));
    }

    @Test
    public void customEventsFollowTheirConfiguration() throws Exception {
        start();
        Map<String, Object> meta = new HashMap<>();
        meta.put("amount", 3);
        // The null value is left out of params and noted in debugInfo instead.
        meta.put("missing", null);
        Agent.reportCustomEvent(1, "purchase", meta, null);
        // After purchase is excluded by name, the second purchase is not queued.
        configure("events", new JSONObject("{\"exclude\":[{\"eventName\":\"purchase\"}]}"));
        Agent.reportCustomEvent(1, "purchase", meta, null);
        Agent.reportCustomEvent(1, "other", null, null);
        // With custom events off, the second "other" is dropped, which leaves the screen event,
        // the first purchase and the first "other".
        configure("customEventsEnabled", false);
        Agent.reportCustomEvent(1, "other", null, null);

        List<EventImpl> events = queued();
        assertEquals(3, events.size());
        assertEquals("other", json(events.get(2)).getJSONObject("custom").getString("name"));
        JSONObject first = json(events.get(1));
        assertEquals(3, first.getJSONObject("custom").getJSONObject("params").getInt("amount"));
        assertFalse(first.getJSONObject("custom").getJSONObject("params").has("missing"));
        // The dropped key appears under debugInfo as CustomEvent_Dictionary_ followed by its name.
        assertTrue(first.getJSONObject("debugInfo").has("CustomEvent_Dictionary_missing"));
    }

    static config.ConfigNode config(String json) throws Exception {
        // Builds a config node from JSON so that one part can be configured without a full
        // configuration load.
        return new config.MapConfigNode(app.telemetry2.JsonUtils.toMap(json), 0,
                app.telemetry2.ConfigParser.getInstance());
    }

    static app.capture.RawHttpEvent exchange(String url, String response) {
        // Builds a GET exchange answered with status 200, empty request data and the given body as
        // response.
        return new app.capture.RawHttpEvent(url, "GET", 200, new app.capture.PayloadData(),
                new app.capture.PayloadData(new HashMap<>(), response.getBytes(), response.length(), false, 0), 120, 1000, 2);
    }

    @Test
    public void thirdPartyRulesPickParametersOfMatchingUrls() throws Exception {
        ThirdPartyEventHandler handler = new ThirdPartyEventHandler();
        // One rule: URLs matching the pattern analytics\.example/collect become tracker events
        // that keep request parameter ev and, inside the response's result object, the field ok.
        handler.applyConfig(config("{\"thirdParty\":{\"rules\":[{\"urlPattern\":\"analytics\\\\.example/collect\","
                + "\"type\":\"tracker\",\"requests\":[{\"id\":\"q\",\"attributes\":[\"ev\"]}],"
                + "\"responses\":[{\"id\":\"r\",\"attributes\":[\"ok\"],\"path\":[\"result\"]}]}]}}"));
        EventInfo hit = new EventInfo("PayLoad", app.events2.EventType.rawCapture);
        hit.httpEvent = exchange("https://analytics.example/collect?ev=buy&x=1", "{\"result\":{\"ok\":true,\"n\":2}}");
        handler.processEvent(app.events.EventTrigger.EventKind.PayLoad, hit, null);
        // A match changes the event's type from rawCapture to thirdPartyEvent.
        assertEquals(app.events2.EventType.thirdPartyEvent, hit.getType());
        JSONObject payload = hit.getCapture().create();
        assertTrue(payload.toString(), payload.toString().contains("\"ev\":\"buy\""));
        assertTrue(payload.toString().contains("\"ok\":true"));
        // Request parameters the rule does not list, such as x, are left out.
        assertTrue(!payload.toString().contains("\"x\""));

        EventInfo miss = new EventInfo("PayLoad", app.events2.EventType.rawCapture);
        miss.httpEvent = exchange("https://api.example/items", "{}");
        handler.processEvent(app.events.EventTrigger.EventKind.PayLoad, miss, null);
        // A URL that matches no pattern leaves the event's type as it was.
        assertEquals(app.events2.EventType.rawCapture, miss.getType());
    }

    @Test
    public void payloadFieldsAreMaskedByName() {
        PayloadMasker masker = new PayloadMasker();
        byte[] body = "{\"user\":\"ann\",\"card\":{\"password\":\"secret\",\"n\":12}}".getBytes();
        app.capture.PayloadData data = new app.capture.PayloadData(new HashMap<>(), body, body.length, false, 0);
        // The name matches a field at any depth. A complete string value keeps its quotes, and
        // each of its bytes becomes 0, so secret becomes 000000.
        masker.maskPayload(data, Collections.singletonList("password".getBytes()));
        assertEquals("{\"user\":\"ann\",\"card\":{\"password\":\"000000\",\"n\":12}}", new String(data.getPayload()));
        // a body cut inside the matched value: the rest of it is masked
        byte[] cut = "{\"a\":1,\"password\":\"sec".getBytes();
        // Declared length 100 with the truncated flag set, though only the cut bytes are held.
        app.capture.PayloadData truncated = new app.capture.PayloadData(new HashMap<>(), cut, 100, true, 0);
        masker.maskPayload(truncated, Collections.singletonList("password".getBytes()));
        // The four bytes after the colon, the opening quote and sec, each become 0.
        assertEquals("{\"a\":1,\"password\":0000", new String(truncated.getPayload()));
    }

    @Test
    public void clickmapCollectsTheClickableChildrenOnce() throws Exception {
        start();
        // the feature on (a map under the same key, as the stages read it, leaves it to chance), then the stages' settings
        ((FeatureFlags) root.pluginRegistry.getPlugin(12)).applyConfig(config("{\"clickmap\":true}"));
        // A capture chance of 1.0 makes every capture happen, and up to two clickmaps are allowed
        // per session.
        new ProcessorChain(root.stages).applyConfig(config("{\"clickmap\":{\"clickmapCaptureChance\":1.0,\"clickmapsPerSession\":2}}"));
        // Each start of Cart is followed by an idle so its capture can run; the second start
        // unloads the first page.
        host.module.startScreen("Cart");
        host.idle(1000);
        host.module.startScreen("Cart");
        host.idle(1000);

        List<EventImpl> events = queued();
        // Only clickable children are listed: the Button is in, the TextView is not.
        String visible = json(events.get(1)).getJSONArray("visibleComponents").toString();
        assertTrue(visible, visible.contains("\"Button\"") && !visible.contains("TextView"));
        // the same screen again, after the first one's page unload: captured already
        JSONObject again = json(events.get(3));
        // Index 3 is the second Cart start; it carries no visible components.
        assertEquals("Cart", again.getJSONObject("userEvent").getString("description"));
        assertFalse(again.has("visibleComponents"));
    }
}
