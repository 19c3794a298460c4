package app.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agent.core.AgentJob;
import device.DeviceIdStore;
import app.events.BaseEvent;
import app.events.EventCollector;
import app.events.EventDataStore;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events2.DomBlobEventQueue;
import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventRouter;
import app.input.EditTextAdapter;
import app.input.ErrorReporter;
import app.input.PointerPosition;
import app.monitor.MaskingManager;
import app.monitor2.DeviceStateMonitor;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.report.Request;
import app.report.ServiceMetaConfig;
import app.report.SessionService;
import app.tasks.ScheduledTaskManager;
import app.telemetry.DeviceInfo;
import app.telemetry.UiEvent;
import app.telemetry2.BatteryLevelProvider;
import config.FeatureFlags;
import state.StateSnapshot;
import tagging.ViewTagMatcher;
import touchtarget.TouchEventHandler;
import view.helpers.TraverserFactory;

/**
 * The event pipeline: bus events through the consumer and the chains into the queue, then the
 * stages' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    /** The parts a session joins, over an activity with a Button, an EditText, a TextView. */
    static class Session {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Context context = activity.getApplication();
        final Button button = new Button(activity);
        final EditText field = new EditText(activity);
        final TextView label = new TextView(activity);
        final EventRouter bus = new EventRouter();
        final AppState appState = new AppState();
        final PluginRegistry registry = new PluginRegistry();
        final Map<String, Object> sink = new HashMap<>();
        final List<EventInfo> queued = new ArrayList<>();
        final EventCollector<BaseEvent> buffer = new EventCollector<>();
        final FeatureFlags flags = new FeatureFlags();
        final ScheduledTaskManager scheduler = new ScheduledTaskManager();
        final DomBlobEventQueue queue = new DomBlobEventQueue(context, new DeviceIdStore(), appState, buffer,
                () -> true, new EventSynchronizer() {
                    @Override
                    public void enqueue(EventInfo info) {
                        queued.add(info);
                        super.enqueue(info);
                    }
                }, new SessionService(context), null, null, null,
                new DeviceStateMonitor(new BatteryLevelProvider(context), new DeviceInfo(), flags), null);
        final ScreenTracker screens;
        final StageEventConsumer consumer;

        Session() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            button.setText("Buy");
            field.setText("4111 1111");
            label.setText("Hello");
            layout.addView(button);
            layout.addView(field);
            layout.addView(label);
            activity.setContentView(layout);
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            appState.activityRef = new WeakReference<>(activity);
            appState.inBackground = false;

            ServiceMetaConfig meta = new ServiceMetaConfig(context, AgentJob.class, new HashMap<>(), flags);
            screens = new ScreenTracker(bus, appState, scheduler, true, meta, null);
            registry.plugins.put(2, appState);
            registry.plugins.put(3, meta);
            registry.plugins.put(6, context);
            registry.plugins.put(7, new MaskingManager(context, TraverserFactory.getInstance().createDepthFirst(), 2));
            registry.plugins.put(8, new EditTextAdapter(bus));
            registry.plugins.put(10, scheduler);
            registry.plugins.put(12, flags);
            registry.plugins.put(13, new DeviceInfo());
            registry.plugins.put(16, new ViewTagMatcher(new StateSnapshot()));
            registry.plugins.put(19, new EventDataStore());
            registry.plugins.put(23, new BatteryLevelProvider(context));
            registry.plugins.put(26, new Request.Data("http://localhost", "app", "session", "1", "agent", null));
            registry.plugins.put(28, screens);
            registry.plugins.put(29, ExternalPluginBridge.create(null));
            registry.plugins.put(31, (agent.core.KeyValueSink) sink::put);
            registry.plugins.put(33, new ErrorReporter());
            consumer = new StageEventConsumer(provider(), queue, screens, new device.DeviceIdStore());
            consumer.register(bus);
        }

        /** The full chain, as ActivityAwareSession makes it. */
        StageProvider provider() {
            registry.plugins.put(9, new app.tasks.UiExecutorImpl(new agent.core.MemoryPressureHandler(bus)));
            registry.plugins.put(30, new app.telemetry2.PixelCopyHelper());
            registry.plugins.put(32, new PluginViewRenderer(registry));
            registry.plugins.put(35, new EventSynchronizer());
            config.BitmapCache bitmaps = new config.BitmapCache((DeviceInfo) registry.getPlugin(13));
            return DefaultStageProvider.createFullChain(registry, bitmaps, new SnapshotRenderer(bitmaps), false);
        }

        void tap(View view) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            Point point = new Point(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
            EventData data = new EventData("Touch");
            data.view = view;
            data.parentView = activity.getWindow().getDecorView();
            data.properties.put("action", EventAction.Tap);
            data.properties.put("source", new PointerPosition(Collections.singletonList(point), point, null));
            bus.dispatch(EventDispatcher.EventType.ViewTouched, data);
        }
    }

    @Test
    public void tapRunsThroughTheChainIntoTheQueue() throws Exception {
        Session session = new Session();
        session.tap(session.button);

        assertEquals(1, session.queued.size());
        EventInfo info = session.queued.get(0);
        assertEquals(Button.class, info.getGestureInfo().getViewClass());
        assertTrue(info.getPageState().getSize() > 0);
        assertEquals(0xFF, info.getPageState().getBytes()[0] & 0xFF);
        assertTrue(info.getCapture() instanceof UiEvent);
        assertEquals("Buy", ((UiEvent) info.getCapture()).getText());
        assertNotNull(info.getJsonPayload());
        EventImpl event = (EventImpl) session.queue.nextEvents().get(0);
        JSONObject json = new JSONObject(event.getDesc());
        JSONObject described = json.getJSONObject(info.getType().name);
        assertEquals("Tap", described.getString("actionType"));
        assertEquals("content>Button[0]", described.getString("viewId"));
        assertTrue(json.getJSONObject("metrics").has("batteryLevel"));
    }

    static config.ConfigNode config(String json) throws Exception {
        return new config.MapConfigNode(app.telemetry2.JsonUtils.toMap(json), 0,
                app.telemetry2.ConfigParser.getInstance());
    }

    @Test
    public void struggles() {
        Session session = new Session();
        // a Button without a click listener: a dead click
        session.tap(session.button);
        assertEquals(app.events.DeadClickAction.DeadClickKind.DEAD_CLICK, session.queued.get(0).getHierarchy().kind);
        // taps on the same place within the time frame: a rage click
        session.button.setOnClickListener(v -> { });
        session.queued.clear();
        session.tap(session.button);
        session.tap(session.button);
        assertEquals(null, session.queued.get(0).getHierarchy());
        // the third tap within three seconds, the dead click's included
        assertEquals(app.events.DeadClickAction.DeadClickKind.RAGE_CLICK, session.queued.get(1).getHierarchy().kind);
    }

    @Test
    public void crashReportCarriesExceptionThreadsAndBuildFields() throws Exception {
        Session session = new Session();
        EventData data = new EventData("Error");
        data.properties.put("exception", new IllegalStateException("boom"));
        data.properties.put("currentThread", Thread.currentThread());
        data.properties.put("isFatalException", true);
        data.properties.put("runningThreads", Collections.singletonMap(new Thread("worker"), new StackTraceElement[]{
                new StackTraceElement("a.B", "run", "B.java", 7)}));
        session.bus.dispatch(EventDispatcher.EventType.Error, data);

        JSONObject crash = session.queued.get(0).getCapture().create();
        assertEquals("java.lang.IllegalStateException", crash.getString("exceptionType"));
        assertEquals("boom", crash.getString("exceptionMessage"));
        assertTrue(crash.getString("stackTrace").contains("IllegalStateException: boom"));
        assertEquals(Thread.currentThread().getName(), crash.getString("crashThread"));
        assertTrue(crash.getBoolean("fatal"));
        assertEquals("worker", crash.getJSONArray("threads").getJSONObject(0).getString("name"));
        assertTrue(crash.getJSONArray("threads").getJSONObject(0).getString("stackTrace").contains("a.B.run(B.java:7)"));
    }

    @Test
    public void customEventsFollowTheirConfiguration() throws Exception {
        Session session = new Session();
        Map<String, Object> meta = new HashMap<>();
        meta.put("amount", 3);
        meta.put("missing", null);
        session.bus.dispatch(EventDispatcher.EventType.Custom, customEvent("purchase", meta));
        JSONObject described = session.queued.get(0).getCapture().create();
        assertEquals("purchase", described.getString("name"));
        assertEquals(3, described.getJSONObject("params").getInt("amount"));
        assertTrue(!described.getJSONObject("params").has("missing"));
        assertTrue(session.sink.containsKey("CustomEvent_Dictionary_missing"));

        // configuration reaches the chains' stages through ProcessorChain
        new ProcessorChain(session.consumer.stages).applyConfig(config("{\"events\":{\"exclude\":[{\"eventName\":\"purchase\"}]}}"));
        session.bus.dispatch(EventDispatcher.EventType.Custom, customEvent("purchase", meta));
        assertEquals(1, session.queued.size());

        CustomEventProcessor processor = new CustomEventProcessor(session.registry, session.sink::put);
        processor.applyConfig(config("{\"events\":{\"exclude\":[{\"eventName\":\"purchase\"}]}}"));
        assertEquals(BaseEventProcessor.ProcessResult.Discard, processor.process2(app.events.Event2.EventKind.Custom,
                new EventInfo("Custom", "purchase", 1, null, new HashMap<>()), null));
        processor.applyConfig(config("{\"customEventsEnabled\":false}"));
        assertEquals(BaseEventProcessor.ProcessResult.Discard, processor.process2(app.events.Event2.EventKind.Custom,
                new EventInfo("Custom", "other", 1, null, new HashMap<>()), null));
    }

    static EventData customEvent(String name, Map<String, Object> meta) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", 1);
        properties.put("name", name);
        properties.put("metaData", meta);
        return new EventData("Custom", properties);
    }

    static app.capture.RawHttpEvent exchange(String url, String response) {
        return new app.capture.RawHttpEvent(url, "GET", 200, new app.capture.PayloadData(),
                new app.capture.PayloadData(new HashMap<>(), response.getBytes(), response.length(), false, 0), 120, 1000, 2);
    }

    @Test
    public void thirdPartyRulesPickParametersOfMatchingUrls() throws Exception {
        ThirdPartyEventHandler handler = new ThirdPartyEventHandler();
        handler.applyConfig(config("{\"thirdParty\":{\"rules\":[{\"urlPattern\":\"analytics\\\\.example/collect\","
                + "\"type\":\"tracker\",\"requests\":[{\"id\":\"q\",\"attributes\":[\"ev\"]}],"
                + "\"responses\":[{\"id\":\"r\",\"attributes\":[\"ok\"],\"path\":[\"result\"]}]}]}}"));
        EventInfo hit = new EventInfo("PayLoad", app.events2.EventType.rawCapture);
        hit.viewInfo = exchange("https://analytics.example/collect?ev=buy&x=1", "{\"result\":{\"ok\":true,\"n\":2}}");
        handler.process2(app.events.Event2.EventKind.PayLoad, hit, null);
        assertEquals(app.events2.EventType.thirdPartyEvent, hit.getType());
        JSONObject payload = hit.getCapture().create();
        assertTrue(payload.toString(), payload.toString().contains("\"ev\":\"buy\""));
        assertTrue(payload.toString().contains("\"ok\":true"));
        assertTrue(!payload.toString().contains("\"x\""));

        EventInfo miss = new EventInfo("PayLoad", app.events2.EventType.rawCapture);
        miss.viewInfo = exchange("https://api.example/items", "{}");
        handler.process2(app.events.Event2.EventKind.PayLoad, miss, null);
        assertEquals(app.events2.EventType.rawCapture, miss.getType());
    }

    @Test
    public void payloadFieldsAreMaskedByName() {
        PayloadMasker masker = new PayloadMasker();
        byte[] body = "{\"user\":\"ann\",\"card\":{\"password\":\"secret\",\"n\":12}}".getBytes();
        app.capture.PayloadData data = new app.capture.PayloadData(new HashMap<>(), body, body.length, false, 0);
        masker.maskPayload(data, Collections.singletonList("password".getBytes()));
        assertEquals("{\"user\":\"ann\",\"card\":{\"password\":\"000000\",\"n\":12}}", new String(data.getPayload()));
        // a body cut inside the matched value: the rest of it is masked
        byte[] cut = "{\"a\":1,\"password\":\"sec".getBytes();
        app.capture.PayloadData truncated = new app.capture.PayloadData(new HashMap<>(), cut, 100, true, 0);
        masker.maskPayload(truncated, Collections.singletonList("password".getBytes()));
        assertEquals("{\"a\":1,\"password\":0000", new String(truncated.getPayload()));
    }

    @Test
    public void clickmapCollectsTheClickableChildrenOnce() throws Exception {
        Session session = new Session();
        session.flags.applyConfig(config("{\"clickmap\":true}"));
        ClickmapProcessor clickmap = new ClickmapProcessor(session.registry, TraverserFactory.getInstance().createDepthFirst());
        clickmap.applyConfig(config("{\"clickmap\":{\"clickmapCaptureChance\":1.0}}"));
        EventInfo screen = new EventInfo("Activity", Activity.class, session.activity.getWindow().getDecorView(), 1L);
        ScreenTracker.ScreenNamesState names = session.screens.getScreenNamesState();
        screen.setLocatorInfo(names);
        screen.setTreeNode(((app.monitor.ViewTracker) session.registry.getPlugin(7)).createViewBinding(names));
        screen.setEventId(1);
        clickmap.process2(app.events.Event2.EventKind.Activity, screen, null);
        assertEquals(app.events2.EventType.clickMap, screen.getType());
        List<String> classes = new ArrayList<>();
        for (app.events.ViewElementInfo child : screen.getChildren()) {
            classes.add(child.getClassName());
        }
        assertTrue(classes.toString(), classes.contains("Button") && !classes.contains("TextView"));
        // the same screen again: captured already
        EventInfo again = new EventInfo("Activity", Activity.class, session.activity.getWindow().getDecorView(), 2L);
        again.setLocatorInfo(names);
        again.setTreeNode(screen.getTreeNode());
        again.setEventId(1);
        clickmap.process2(app.events.Event2.EventKind.Activity, again, null);
        assertEquals(null, again.getChildren());
    }

    @Test
    public void sensitiveViewsAreDescribedMasked() throws Exception {
        Session session = new Session();
        ((app.monitor.ViewTracker) session.registry.getPlugin(7)).setViewAsSensitive(session.field,
                agent.core.VisibilityFlags.newBuilder().setSensitive(true).build());
        session.tap(session.field);
        session.tap(session.label);
        JSONObject field = session.queued.get(0).getCapture().create();
        assertEquals(EditText.class, session.queued.get(0).getGestureInfo().getViewClass());
        assertEquals("*****", field.getString("text"));
        assertTrue(field.toString(), !field.toString().contains("4111"));
        assertEquals("Hello", session.queued.get(1).getCapture().create().getString("text"));
    }
}
