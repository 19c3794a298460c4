package app.snapshot;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.core.KeyValueSink;
import analytics.events.AnalyticsEvent;
import app.concurrent.ExecutorFactory;
import app.events.BaseEvent;
import app.events.Event2.EventKind;
import app.events.EventCollector;
import app.events.EventDataStore;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events.ViewElementInfo;
import app.events2.DomBlobEventQueue;
import app.events2.EventDispatcher;
import app.input.EditTextAdapter;
import app.input.ErrorReporter;
import app.monitor.CaptureExample;
import app.monitor.CrashReportBuilder;
import app.monitor.MaskingManager;
import app.monitor2.DeviceStateMonitor;
import app.overlay.PluginRegistry;
import app.report.Request;
import app.report.SessionService;
import app.tasks.MainThreadChecker;
import app.telemetry.DeviceInfo;
import app.telemetry2.BatteryLevelProvider;
import app.telemetry2.ConfigParser;
import config.BitmapCache;
import config.FeatureFlags;
import device.DeviceIdStore;
import state.StateSnapshot;
import tagging.ViewTagMatcher;
import touchtarget.TouchEventHandler;
import view.helpers.TraverserFactory;

/**
 * The event pipeline's jobs: what the capture puts on the bus (CaptureExample's parts) runs through
 * the consumer and the chains into the queue, on a screen with a Button, an EditText holding text,
 * a TextView and a WebView. Prints, per event, the chain it took and the EventInfo that reached the
 * queue, then the JSON the queue built; once as configured by default, once with snapshots
 * turned off, once with a rule that masks the TextView.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineExample {

    static void print(String step, Object what) {
        System.out.println("[" + step + "] " + what);
    }

    /** The pipeline joined as the composition root joins it, fed by the capture's bus. */
    static class Pipeline {
        final CaptureExample.Capture capture = new CaptureExample.Capture(new HashMap<String, Object>());
        final PluginRegistry registry = new PluginRegistry();
        final FeatureFlags flags = new FeatureFlags();
        final EventCollector<BaseEvent> buffer = new EventCollector<>();
        final List<EventInfo> queued = new ArrayList<>();
        final MaskingManager masking;
        final DomBlobEventQueue queue;
        final String[] chainNames = {"first", "second", "third", "fourth"};
        StageProvider chains;

        Pipeline(String maskingConfig) throws Exception {
            masking = new MaskingManager(capture.application, TraverserFactory.getInstance().createDepthFirst(), 2);
            if (maskingConfig != null) {
                masking.applyConfig(ConfigParser.getInstance().parse(maskingConfig));
            }
            queue = new DomBlobEventQueue(capture.application, new DeviceIdStore(), capture.appState, buffer, () -> true,
                    new EventSynchronizer() {
                        @Override
                        public void enqueue(EventInfo info) {
                            queued.add(info);
                            super.enqueue(info);
                        }
                    }, new SessionService(capture.application), null, null, null,
                    new DeviceStateMonitor(new BatteryLevelProvider(capture.application), capture.deviceInfo, flags), null);
            Map<String, Object> stats = new HashMap<>();
            registry.plugins.put(2, capture.appState);
            registry.plugins.put(3, CaptureExample.Capture.metaConfig(new HashMap<String, Object>()));
            registry.plugins.put(6, capture.application);
            registry.plugins.put(7, masking);
            registry.plugins.put(8, new EditTextAdapter(capture.bus));
            registry.plugins.put(10, capture.tasks);
            registry.plugins.put(12, flags);
            registry.plugins.put(13, capture.deviceInfo);
            registry.plugins.put(16, new ViewTagMatcher(new StateSnapshot()));
            registry.plugins.put(19, new EventDataStore());
            registry.plugins.put(23, new BatteryLevelProvider(capture.application));
            registry.plugins.put(26, new Request.Data("http://localhost", "app", "session", "1", "example", null));
            registry.plugins.put(28, capture.screenTracker);
            registry.plugins.put(29, ExternalPluginBridge.create(null));
            registry.plugins.put(31, (KeyValueSink) stats::put);
            registry.plugins.put(33, new ErrorReporter());
            chains = chains();
            new StageEventConsumer(chains, queue, capture.screenTracker) {
                @Override
                public boolean process(PipelineStage head, EventKind kind, EventInfo info) {
                    boolean queuedIt = super.process(head, kind, info);
                    String chain = chainNames[head == chains.getFirstStage() ? 0 : head == chains.getSecondStage() ? 1
                            : head == chains.getThirdStage() ? 2 : 3];
                    print("event", kind + " through the " + chain + " chain" + (queuedIt ? ": " + describe(info) : ": discarded"));
                    return queuedIt;
                }
            }.register(capture.bus);
        }

        /** The full chain's stages as DefaultStageProvider.createFullChain joins them (the ones in the build). */
        StageProvider chains() {
            KeyValueSink sink = (KeyValueSink) registry.getPlugin(31);
            SensitiveViewDetector detector = new SensitiveViewDetector(TraverserFactory.getInstance().createDepthFirst(),
                    masking, new HashMap<>(), sink);
            EventDataStore store = (EventDataStore) registry.getPlugin(19);
            ResourceMonitor monitor = new ResourceMonitor(registry, new ExecutorFactory().create());
            BitmapCache bitmaps = new BitmapCache(capture.deviceInfo);
            PipelineStage first = chain(new EventProcessor(registry),
                    new SnapshotProcessor(new SnapshotRenderer(bitmaps), bitmaps, registry, detector, new MainThreadChecker()),
                    touches(), new TouchCoordinateAdjuster(registry, false),
                    new ViewInfoCreator(registry, TraverserFactory.getInstance().createParentWalker(),
                            TraverserFactory.getInstance().createDepthFirst(), detector, false, false),
                    new ClickmapProcessor(registry, TraverserFactory.getInstance().createDepthFirst()),
                    new FocusAdaptProcessor(registry, capture.appState),
                    new ContentCaptureHandler(detector, TraverserFactory.getInstance().createDepthFirst(), registry),
                    new TouchProcessor(detector, TraverserFactory.getInstance().createDepthFirst(), registry),
                    new StruggleDetector(registry), new EventDescriptionProcessor(new AtomicBoolean()),
                    new ThirdPartyEventHandler(), new PayLoadMaskingProcessor(), new EventContextProcessor(store),
                    monitor, new StatsProcessor(registry));
            PipelineStage second = chain(new EventProcessor(registry), touches(),
                    new ViewInfoCreator(registry, TraverserFactory.getInstance().createParentWalker(),
                            TraverserFactory.getInstance().createDepthFirst(), detector, false, false),
                    new UserEventTracker(), monitor, new StatsProcessor(registry));
            PipelineStage third = chain(new EventProcessor(registry), new CrashReportHandler(registry),
                    new EventContextProcessor(store), monitor, new StatsProcessor(registry));
            PipelineStage fourth = chain(new EventProcessor(registry), new EventContextProcessor(store),
                    new CustomEventProcessor(registry, sink), monitor, new StatsProcessor(registry));
            return new StageProvider() {
                public PipelineStage getFirstStage() { return first; }
                public PipelineStage getSecondStage() { return second; }
                public PipelineStage getThirdStage() { return third; }
                public PipelineStage getFourthStage() { return fourth; }
            };
        }

        TouchEventHandler touches() {
            return new TouchEventHandler(registry, null, TraverserFactory.getInstance().createReverseDepthFirst(),
                    (ViewTagMatcher) registry.getPlugin(16), new EventSynchronizer(), Collections.<Class<?>>emptySet());
        }

        static PipelineStage chain(PipelineStage... stages) {
            for (int i = 0; i + 1 < stages.length; i++) {
                stages[i].setNext(stages[i + 1]);
            }
            return stages[0];
        }

        static String describe(EventInfo info) {
            List<String> texts = new ArrayList<>();
            if (info.getElements() != null) {
                for (ViewElementInfo element : info.getElements()) {
                    texts.add(element.getText());
                }
            }
            return "screen=" + (info.getLocatorInfo() == null ? null : info.getLocatorInfo().getPrimaryName())
                    + " view=" + (info.getGestureInfo() == null ? null : info.getGestureInfo().getViewClass().getSimpleName()
                    + " id=" + info.getGestureInfo().getViewId() + " path=" + info.getGestureInfo().getSelector())
                    + " description=" + (info.getCapture() == null ? null : info.getCapture().create())
                    + " texts=" + texts
                    + " snapshot=" + (info.getPageState() == null ? "none" : info.getPageState().getSize() + " bytes");
        }
    }

    static void tap(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void run(String title, String maskingConfig, boolean fieldMasked) throws Exception {
        print(title, "----");
        Pipeline pipeline = new Pipeline(maskingConfig);
        try {
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
            FragmentActivity activity = controller.get();
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            Button button = new Button(activity);
            button.setText("Buy");
            button.setOnClickListener(v -> { });
            EditText editText = new EditText(activity);
            editText.setText("4111 1111");
            TextView textView = new TextView(activity);
            textView.setText("Hello");
            layout.addView(button);
            layout.addView(editText);
            layout.addView(textView);
            layout.addView(new WebView(activity), new LinearLayout.LayoutParams(400, 200));
            activity.setContentView(layout);
            controller.start().postCreate(null).resume().visible();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            print(title, "tap on the Button");
            tap(root, button);
            print(title, "tap on the EditText, then typing");
            tap(root, editText);
            editText.setText("4111 1111 2222");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EditTextAdapter.SETTLE_MS + 100));
            print(title, "screen change to Cart");
            pipeline.capture.screenTracker.startScreen("Cart", 0);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            print(title, "reportEvent(purchase)");
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("amount", 3);
            purchase.put("currency", "EUR");
            new AnalyticsEvent(0, "purchase", pipeline.capture.bus, null, purchase).sendEvent();
            print(title, "uncaught exception");
            new CrashReportBuilder(pipeline.capture.bus).sendCrashReport(EventDispatcher.EventType.Error,
                    Thread.currentThread(), new IllegalStateException("boom"), false, true);

            for (BaseEvent event : pipeline.queue.nextEvents()) {
                String json = ((EventImpl) event).getDesc();
                print(title + " queue JSON", json);
                if (fieldMasked && json.contains("4111")) {
                    throw new AssertionError("typed text unmasked: " + json);
                }
            }
        } finally {
            pipeline.capture.close();
        }
    }

    @Test
    public void pipeline() throws Exception {
        run("default", null, false);
        run("snapshots off", "{\"sensitiveData\":{\"android\":{\"global\":{\"excludeSnapshotOnActions\":"
                + "[\"Tap\",\"Activity\",\"SetText\",\"StartScreenName\"]}}}}", false);
        run("TextView masked", "{\"sensitiveData\":{\"android\":{\"global\":{\"mask_views\":[{\"className\":\"TextView\"},"
                + "{\"className\":\"EditText\"}]}}}}", true);
        print("reportEvent(null)", "Agent.reportCustomEvent refuses a null name (\"Event name can't be null\") before"
                + " anything reaches the bus; Agent joins the build with the composition root");
    }
}
