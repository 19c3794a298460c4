package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventRouter;
import app.input.ErrorReporter;
import agent.core.VisibilityFlags;
import app.monitor2.AppBackgroundTracker;
import app.monitor2.PageTimers;
import app.monitor2.PageTracker;
import app.monitor2.ReferrerTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.report.ConfigSource;
import app.report.PluginApi;
import app.tasks.ScheduledTaskManager;
import app.telemetry.DeviceInfo;
import app.telemetry2.ConfigParser;
import config.ConfigNodes;
import view.helpers.TraverserFactory;

/**
 * The SDK's capture and masking jobs, with the capture parts joined as the composition root joins
 * them (Capture) on Robolectric activities; prints what came back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    /** The capture parts joined as the composition root joins them, with every bus event recorded. */
    public static class Capture {

        public final Application application = RuntimeEnvironment.getApplication();
        public final EventRouter bus = new EventRouter();
        public final List<EventData> events = Collections.synchronizedList(new ArrayList<EventData>());
        public final AppState appState = new AppState();
        public final ScheduledTaskManager tasks = new ScheduledTaskManager();
        public final WeakCallbackHolder screenCallbacks = new WeakCallbackHolder();
        public final PageTracker pageTracker = new PageTracker(bus);
        public final ScreenTracker screenTracker;
        public final DeviceInfo deviceInfo = new DeviceInfo();
        public final ReferrerTracker referrerTracker = new ReferrerTracker(deviceInfo);
        public final AppBackgroundTracker backgroundTracker = new AppBackgroundTracker(bus);
        public final ActivityLifecycleAdapter adapter = new ActivityLifecycleAdapter(appState, bus, new ErrorReporter(), true, true);

        public Capture(Map<String, Object> meta) {
            for (EventDispatcher.EventType type : EventDispatcher.EventType.allTypes()) {
                bus.registerCallback(type, events::add);
            }
            screenCallbacks.setCallback(pageTracker);
            screenTracker = new ScreenTracker(bus, appState, tasks, false, metaConfig(meta), screenCallbacks);
            adapter.addListener(pageTracker);
            adapter.addListener(screenTracker);
            adapter.addListener(referrerTracker);
            adapter.addListener(backgroundTracker);
            adapter.install(application);
        }

        public void close() {
            adapter.uninstall(application);
            tasks.close();
        }

        public List<EventData> events(EventDispatcher.EventType type) {
            List<EventData> found = new ArrayList<>();
            synchronized (events) {
                for (EventData event : events) {
                    if (event.getEventType() == type) {
                        found.add(event);
                    }
                }
            }
            return found;
        }

        /** The startup metadata (ServiceMetaConfig's part) as a map. */
        public static ConfigSource metaConfig(final Map<String, Object> meta) {
            return new ConfigSource() {
                public String getProcessName() {
                    return null;
                }

                public PluginApi.Launcher<?> getLauncher() {
                    return null;
                }

                @SuppressWarnings("unchecked")
                public <T> T getMetaValue(String key) {
                    return (T) meta.get(key);
                }

                @SuppressWarnings("unchecked")
                public <T> T getMetaValueOrDefault(String key, T defaultValue) {
                    return meta.containsKey(key) ? (T) meta.get(key) : defaultValue;
                }

                public boolean isOtherProcess() {
                    return false;
                }

                public <T> void putMetaValue(String key, T value) {
                    meta.put(key, value);
                }
            };
        }
    }

    public final Capture capture = new Capture(new HashMap<String, Object>());
    public FragmentActivity activity;
    public Button button;
    public EditText editText;
    public TextView textView;
    public WebView webView;

    @After
    public void close() {
        capture.close();
    }

    public static void print(String step, Object what) {
        System.out.println("[" + step + "] " + what);
    }

    public static String describe(EventData event) {
        return event.getEventType() + " " + event.getTypeName() + " page=" + event.pageName + " tag=" + event.getTag()
                + " activity=" + (event.activityClass == null ? null : event.activityClass.getSimpleName())
                + " view=" + (event.getView() == null ? null : event.getView().getClass().getSimpleName())
                + " properties=" + event.getProperties();
    }

    public void printEvents(String step, int from) {
        List<EventData> events = new ArrayList<>(capture.events);
        for (EventData event : events.subList(from, events.size())) {
            print(step, describe(event));
        }
    }

    /** The host's screen: an AndroidX activity with a Button, an EditText, a TextView and a WebView. */
    public ActivityController<FragmentActivity> openScreen() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        button.setText("Buy");
        editText = new EditText(activity);
        editText.setHint("Card number");
        textView = new TextView(activity);
        textView.setText("Total: 42");
        webView = new WebView(activity);
        layout.addView(button);
        layout.addView(editText);
        layout.addView(textView);
        layout.addView(webView, new LinearLayout.LayoutParams(480, 200));
        activity.setContentView(layout);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return controller;
    }

    @Test
    public void run() throws Exception {
        // 1. activities and fragments
        int from = capture.events.size();
        ActivityController<FragmentActivity> screen = openScreen();
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "promo").commitNow();
        screen.pause().stop();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        screen.restart().resume();
        printEvents("1 activities", from);
        print("1 activities", "AppState: activity=" + capture.appState.getActivityName() + " fragments="
                + capture.appState.getFragments().size() + " background=" + capture.appState.isInBackground());

        // 2. touches: a tap on the Button and a swipe, delivered through the window
        from = capture.events.size();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int x = at[0] + button.getWidth() / 2;
        int y = at[1] + button.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 400, 500, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 180, MotionEvent.ACTION_MOVE, 250, 505, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 260, MotionEvent.ACTION_UP, 60, 510, 0));
        printEvents("2 touches", from);

        // 3. screens: startScreen (Agent's 750 ms), startScreenWithDelay, a negative delay, endScreen,
        // then the screen-load notifications
        from = capture.events.size();
        ScreenTracker screens = capture.screenTracker;
        screens.startScreen("Home", 750);
        Thread.sleep(900);
        print("3 screens", "after startScreen(Home): " + screens.getScreenNamesState());
        screens.startScreen("Cart", 200);
        try {
            screens.startScreen("X", -1);
        } catch (IllegalArgumentException e) {
            print("3 screens", "startScreenWithDelay(X, -1): " + e.getMessage());
        }
        Thread.sleep(400);
        print("3 screens", "after startScreenWithDelay(Cart, 200): " + screens.getScreenNamesState()
                + " previous=" + screens.getLastRecordedScreen());
        screens.endScreen();
        print("3 screens", "after endScreen: current=" + screens.getCurrentScreen());
        capture.pageTracker.onScreenLoadBegin("Cart");
        Thread.sleep(30);
        capture.pageTracker.onScreenLoaded("Cart");
        Thread.sleep(20);
        capture.pageTracker.onScreenUnload("Cart");
        for (EventData event : new ArrayList<>(capture.events).subList(from, capture.events.size())) {
            PageTimers timers = (PageTimers) event.getProperties().get("PageUnloadMetrics");
            print("3 screens", describe(event) + (timers == null ? "" : " load=" + timers.getPrimaryTimer().getElapsed()
                    + "ms visible=" + timers.getSecondaryTimer().getElapsed() + "ms"));
        }

        // 4. masking: the API calls and a configuration rule
        MaskingManager masking = new MaskingManager(activity, TraverserFactory.getInstance().createDepthFirst(), 2);
        masking.applyConfig(ConfigParser.getInstance().parse("{\"sensitiveData\":{\"android\":{\"screens\":[{\"name\":"
                + "\"FragmentActivity\",\"mode\":\"input\",\"mask_views\":[{\"className\":\"Button\",\"touchMode\":"
                + "\"sideways\"}]}]}}}"));
        masking.setViewAsSensitive(editText, VisibilityFlags.newBuilder().setTouchState(VisibilityFlags.TouchState.CENTER)
                .omitAnalytics().build());
        masking.disableViewSensitivity(textView, VisibilityFlags.newBuilder().unmask().build());
        ElementGroup rules = masking.createViewBinding(screens.getScreenNamesState());
        print("4 masking", "screen " + screens.getScreenNamesState() + " level " + rules.getLevel());
        for (View view : new View[] {button, editText, textView, webView}) {
            print("4 masking", view.getClass().getSimpleName() + " -> " + rules.resolveForView(view, null, false));
        }
        Pair<WeakReference<View>, VisibilityFlags> found = masking.trackView((View) button.getParent(), rules, null);
        print("4 masking", "trackView(layout) -> " + found.first.get().getClass().getSimpleName() + " " + found.second);

        // 6. background and crash
        from = capture.events.size();
        capture.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                print("6 crash", "previous handler called for " + error + " on " + thread.getName()));
        try {
            CrashExceptionHandler crashes = new CrashExceptionHandler(new CrashReportBuilder(capture.bus));
            crashes.applyConfig(ConfigNodes.empty());
            crashes.attach();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("payment failed");
            }, "worker");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        printEvents("6 background and crash", from);

        // 7. referrer
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item/7?src=mail"))).setup();
        print("7 referrer", "DeviceInfo referrer: " + capture.deviceInfo.referrerInfo);
    }
}
