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
            consumer = new StageEventConsumer(provider(), queue, screens);
            consumer.register(bus);
        }

        /** The full chain's main and crash and custom chains, from the stages that are in. */
        StageProvider provider() {
            SensitiveViewDetector detector = new SensitiveViewDetector(TraverserFactory.getInstance().createDepthFirst(),
                    (app.monitor.ViewTracker) registry.getPlugin(7), new HashMap<>(), (agent.core.KeyValueSink) registry.getPlugin(31));
            EventDataStore store = (EventDataStore) registry.getPlugin(19);
            ResourceMonitor monitor = new ResourceMonitor(registry, new app.concurrent.ExecutorFactory().create());
            PipelineStage first = chain(new EventProcessor(registry),
                    new TouchEventHandler(registry, null, TraverserFactory.getInstance().createReverseDepthFirst(),
                            (ViewTagMatcher) registry.getPlugin(16), new EventSynchronizer(), Collections.emptySet()),
                    new TouchCoordinateAdjuster(registry, false),
                    new ViewInfoCreator(registry, TraverserFactory.getInstance().createParentWalker(),
                            TraverserFactory.getInstance().createDepthFirst(), detector, false, false),
                    new ClickmapProcessor(registry, TraverserFactory.getInstance().createDepthFirst()),
                    new FocusAdaptProcessor(registry, appState),
                    new ContentCaptureHandler(detector, TraverserFactory.getInstance().createDepthFirst(), registry),
                    new TouchProcessor(detector, TraverserFactory.getInstance().createDepthFirst(), registry),
                    new StruggleDetector(registry), new EventDescriptionProcessor(new java.util.concurrent.atomic.AtomicBoolean()),
                    new ThirdPartyEventHandler(), new PayLoadMaskingProcessor(), new EventContextProcessor(store),
                    monitor, new StatsProcessor(registry));
            PipelineStage crash = chain(new EventProcessor(registry), new CrashReportHandler(registry),
                    new EventContextProcessor(store), monitor, new StatsProcessor(registry));
            PipelineStage custom = chain(new EventProcessor(registry), new EventContextProcessor(store),
                    new CustomEventProcessor(registry, (agent.core.KeyValueSink) registry.getPlugin(31)), monitor,
                    new StatsProcessor(registry));
            return new StageProvider() {
                public PipelineStage getFirstStage() { return first; }
                public PipelineStage getSecondStage() { return first; }
                public PipelineStage getThirdStage() { return crash; }
                public PipelineStage getFourthStage() { return custom; }
            };
        }

        static PipelineStage chain(PipelineStage... stages) {
            for (int i = 0; i + 1 < stages.length; i++) {
                stages[i].setNext(stages[i + 1]);
            }
            return stages[0];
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
}
