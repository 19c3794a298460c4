package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import agent.core.VisibilityFlags;
import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher.EventType;
import app.input.PointerPosition;
import app.monitor2.PageTimers;
import app.monitor2.ScreenTracker;
import app.tasks.TaskScheduler.TaskType;
import app.telemetry2.ConfigParser;
import view.helpers.TraverserFactory;

/**
 * One test per capture job, through the parts joined as the composition root joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    final CaptureFixture capture = new CaptureFixture(new HashMap<String, Object>());

    @After
    public void close() {
        capture.close();
    }

    static FragmentActivity screen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new Button(activity));
        layout.addView(new EditText(activity));
        layout.addView(new TextView(activity));
        activity.setContentView(layout);
        activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.getWindow().getDecorView().layout(0, 0, 480, 800);
        return activity;
    }

    @Test
    public void activitiesAndFragmentsReachTheBus() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "f").commitNow();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();

        List<EventData> loaded = capture.events(EventType.ActivityLoaded);
        assertEquals(FragmentActivity.class, loaded.get(0).activityClass);
        assertNull(loaded.get(0).getTag());
        assertEquals("Fragment", loaded.get(1).getTag());
        assertEquals("FragmentActivity", loaded.get(1).pageName);
        assertEquals("Activity", loaded.get(2).pageName);
        List<EventData> unloads = capture.events(EventType.PageUnload);
        assertEquals(1, unloads.size());
        assertEquals("Activity", unloads.get(0).pageName);
        assertTrue(unloads.get(0).properties.get("PageUnloadMetrics") instanceof PageTimers);
        assertTrue(((java.util.Map<?, ?>) unloads.get(0).properties.get("PageUnloadFragmentsMetrics")).containsKey("Fragment"));
        assertEquals("Fragment", capture.appState.getFragments().get(0).getName());
    }

    @Test
    public void tapAndSwipeThroughTheWindowBecomeTouchEvents() {
        FragmentActivity activity = screen();
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Button button = (Button) layout.getChildAt(0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int x = at[0] + button.getWidth() / 2;
        int y = at[1] + button.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 400, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_MOVE, 200, 400, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 200, MotionEvent.ACTION_UP, 400, 410, 0));

        List<EventData> touches = capture.events(EventType.ViewTouched);
        assertEquals(2, touches.size());
        assertEquals(EventAction.Tap, touches.get(0).properties.get("action"));
        assertSame(button, touches.get(0).getView());
        PointerPosition tap = (PointerPosition) touches.get(0).properties.get("source");
        assertEquals(x, (int) tap.getX());
        assertEquals(EventAction.Swipe, touches.get(1).properties.get("action"));
        PointerPosition end = (PointerPosition) touches.get(1).properties.get("previousSource");
        assertEquals("right", end.getDirection());
        assertEquals(400, end.getFirstLocation().x);
    }

    @Test
    public void screensSetTheScreenStateAndPageTimers() throws Exception {
        ScreenTracker screens = capture.screenTracker;
        screens.startScreen("Home", 0);
        capture.tasks.awaitTasks(5, TaskType.StartScreen);
        screens.startScreen("Cart", 200);
        try {
            screens.startScreen("X", -1);
            fail("negative delay");
        } catch (IllegalArgumentException expected) {
            // the tracker's own check
        }
        Thread.sleep(400);
        capture.tasks.awaitTasks(5, TaskType.StartScreen);
        assertEquals("Cart", screens.getScreenNamesState().screenName);
        screens.endScreen();
        assertNull(screens.getCurrentScreen());
        assertEquals(2, capture.events(EventType.StartScreenName).size());

        capture.pageTracker.onScreenLoadBegin("Checkout");
        capture.pageTracker.onScreenLoaded("Checkout");
        capture.pageTracker.onScreenUnload("Checkout");
        List<String> unloaded = new ArrayList<>();
        for (EventData unload : capture.events(EventType.PageUnload)) {
            unloaded.add(unload.pageName);
        }
        assertEquals("[Home, Cart, Checkout]", unloaded.toString());
        PageTimers checkout = (PageTimers) capture.events(EventType.PageUnload).get(2).properties.get("PageUnloadMetrics");
        assertFalse(checkout.getPrimaryTimer().running);
    }

    @Test
    public void maskingResolvesApiCallsAndConfigRules() throws Exception {
        FragmentActivity activity = screen();
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        MaskingManager masking = new MaskingManager(activity, TraverserFactory.getInstance().createDepthFirst(), 2);
        masking.applyConfig(ConfigParser.getInstance().parse(new JSONObject()
                .put("sensitiveData", new JSONObject().put("android", new JSONObject().put("screens",
                        new org.json.JSONArray().put(new JSONObject().put("name", "FragmentActivity").put("mode", "input")
                                .put("mask_views", new org.json.JSONArray().put(new JSONObject().put("className", "Button"))))))).toString()));
        masking.setViewAsSensitive(layout.getChildAt(1), VisibilityFlags.newBuilder()
                .setTouchState(VisibilityFlags.TouchState.CENTER).omitAnalytics().build());
        masking.disableViewSensitivity(layout.getChildAt(2), null);

        ElementGroup rules = masking.createViewBinding(new ScreenTracker.ScreenNamesState(null, null, "FragmentActivity"));
        assertEquals(2, rules.getLevel());
        VisibilityFlags button = masking.trackView(layout.getChildAt(0), rules, null).second;
        assertTrue(button.isSensitive() && !button.isSensitiveByDefault());
        VisibilityFlags edit = masking.trackView(layout.getChildAt(1), rules, null).second;
        assertEquals(VisibilityFlags.TouchState.CENTER, edit.getTouchState());
        assertTrue(edit.isOmitAnalytics());
        assertFalse(masking.trackView(layout.getChildAt(2), rules, null).second.isSensitive());
        // the layout: the scan stops at the first view a rule makes sensitive
        assertSame(layout.getChildAt(0), masking.trackView(layout, rules, null).first.get());
    }

    @Test
    public void backgroundAndCrashGoToTheBusAndTheCrashOnToThePreviousHandler() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        capture.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, capture.events(EventType.Background).size());
        assertTrue(capture.appState.isInBackground());

        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
        try {
            CrashExceptionHandler crashes = new CrashExceptionHandler(new CrashReportBuilder(capture.bus));
            crashes.applyConfig(config.ConfigNodes.empty());
            crashes.attach();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        EventData crash = capture.events(EventType.Error).get(0);
        assertEquals("boom", ((Throwable) crash.properties.get("exception")).getMessage());
        assertEquals(Boolean.TRUE, crash.properties.get("isFatalException"));
        assertEquals("boom", previous.get(0).getMessage());
    }

    @Test
    public void viewIntentGivesTheReferrer() {
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item/7?src=mail"))).setup();
        assertEquals("https://shop.example/item/7?src=mail", capture.deviceInfo.referrerInfo);
        assertNotNull(capture.appState.getActivity());
    }
}
