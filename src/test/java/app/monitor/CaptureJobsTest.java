/*
 * Each test runs after @Before installs a recording crash handler, starts a session through the
 * host's module, and registers a callback for every bus event type. Every EventData delivered is
 * collected into a concurrent map keyed by type. Tests then drive lifecycle changes, touches,
 * module calls or crashes, and read the collected events or the agent's managers. The crash
 * handler is set before the session starts, which the crash tests rely on to see crashes handed
 * on. @After stops the module and host server and restores the handler that was in place before.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import agent.core.ActivityAwareSession;
import agent.core.Agent;
import agent.core.AgentBase;
import agent.core.VisibilityFlags;
import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher.EventType;
import app.input.PointerPosition;
import app.monitor2.PageTimers;
import app.monitor2.PageTracker;
import app.monitor2.ScreenTracker.ScreenNamesState;
import app.overlay.AppState;
import app.tasks.TaskScheduler.TaskType;
import app.telemetry.DeviceInfo;
import app.telemetry.FragmentInfo;
import app.telemetry2.ConfigParser;
import errors.EventFilterException;
import sdk.StoryboardHost;
import tagging.ViewTagMatcher;

/**
 * One test per capture job, after the Storyboard module's start on StoryboardHost's activity, reading the parts
 * from the running session; then the rules they rest on: fragment exclusion and filters, repeated crashes, page
 * timers.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    static final String APP_ID = "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d";
    /**
     * A concurrent map, since events such as the crash test's are delivered from another thread.
     */
    final Map<EventType, List<EventData>> events = new ConcurrentHashMap<>();
    final List<Throwable> handedOn = new ArrayList<>();
    final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    StoryboardHost host;
    AgentBase agent;

    /** Starts the session through the module and records each event the bus gets, by type. */
    static AgentBase start(StoryboardHost host, Map<EventType, List<EventData>> events, String... unmaskedScreens)
            throws Exception {
        WritableArray screens = Arguments.createArray();
        for (String screen : unmaskedScreens) {
            screens.pushString(screen);
        }
        host.module.start(host.url, APP_ID, false, false, screens, false, 0, null);
        // Idles 1500 ms so the session is running before the agent is read and callbacks are
        // registered.
        host.idle(1500);
        AgentBase agent = Agent.getDelegate();
        for (EventType type : EventType.allTypes()) {
            // computeIfAbsent creates a type's list on its first event, so events.get returns null
            // for a type that was never delivered.
            agent.eventRouter.registerCallback(type, event -> events.computeIfAbsent(type, t -> new ArrayList<>()).add(event));
        }
        return agent;
    }

    @Before
    public void start() throws Exception {
        host = new StoryboardHost();
        // The app's own crash handler, which the SDK hands each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        agent = start(host, events);
    }

    @After
    public void stop() {
        host.module.stop();
        host.server.stop();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void activitiesAndFragmentsReachTheBus() {
        // a listener that unregisters itself as the fragment is created: the others still hear of it
        FragmentEventDispatcher fragments = ((ActivityAwareSession) agent).lifecycleAdapter.fragmentDispatcher;
        // This listener removes itself from inside onCreated while the dispatcher is notifying.
        // The fragment is still recorded, showing that the other listeners are notified despite
        // the removal.
        fragments.addListener(new PageTracker(agent.eventRouter) {
            @Override
            public void onCreated(String tag) {
                fragments.removeListener(this);
            }
        });
        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its lifecycle events have happened
        // before the assertions run.
        second.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "f").commitNow();
        assertEquals("Fragment", ((AppState) agent.appState).getFragments().get(0).getName());
        // Tearing the activity down produces the PageUnload read below.
        second.pause().stop().destroy();

        List<EventData> loaded = events.get(EventType.ActivityLoaded);
        // The first load is the activity itself, with no tag. The second is the fragment, tagged
        // with its class name and carrying its activity's page name.
        assertEquals(FragmentActivity.class, loaded.get(0).activityClass);
        assertNull(loaded.get(0).getTag());
        assertEquals("Fragment", loaded.get(1).getTag());
        assertEquals("FragmentActivity", loaded.get(1).pageName);
        EventData unload = events.get(EventType.PageUnload).get(0);
        assertEquals("FragmentActivity", unload.pageName);
        PageTimers timers = unload.getProperty("PageUnloadMetrics");
        // By unload, both page timers have stopped, and the fragment metrics are keyed by fragment
        // name.
        assertFalse(timers.getPrimaryTimer().running || timers.getSecondaryTimer().running);
        assertTrue(((Map<?, ?>) unload.getProperty("PageUnloadFragmentsMetrics")).containsKey("Fragment"));
    }

    @Test
    public void tapAndSwipeThroughTheWindowBecomeTouchEvents() {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(host.activity);
        instrumentation.callActivityOnResume(host.activity);
        View decor = host.activity.getWindow().getDecorView();
        int[] at = new int[2];
        host.button.getLocationInWindow(at);
        // The centre of the button in window coordinates, so the down and up events land on it.
        int x = at[0] + host.button.getWidth() / 2;
        int y = at[1] + host.button.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // The first gesture is a down and up at the same point 50 ms apart. The second moves from
        // (10,400) through (200,400) to (400,410) over 100 ms. The five motion events yield two
        // ViewTouched events, a tap then a swipe.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 400, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_MOVE, 200, 400, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 200, MotionEvent.ACTION_UP, 400, 410, 0));

        List<EventData> touches = events.get(EventType.ViewTouched);
        assertEquals(2, touches.size());
        assertEquals(EventAction.Tap, touches.get(0).getProperty("action"));
        assertSame(host.button, touches.get(0).getView());
        assertEquals(x, (int) touches.get(0).<PointerPosition>getProperty("source").getX());
        assertEquals(EventAction.Swipe, touches.get(1).getProperty("action"));
        PointerPosition end = touches.get(1).getProperty("previousSource");
        // The swipe is classed as "right", and previousSource records its location with x 400.
        assertEquals("right", end.getDirection());
        assertEquals(400, end.getFirstLocation().x);
    }

    @Test
    public void screensSetTheScreenStateAndPageTimers() {
        host.module.startScreen("Home");
        // Screen starts run as StartScreen tasks, so the test waits for them before reading the
        // state.
        agent.scheduler.awaitTasks(5, TaskType.StartScreen);
        host.module.startScreenWithDelay("Cart", 200);
        host.module.startScreenWithDelay("X", -1);
        agent.scheduler.awaitTasks(5, TaskType.StartScreen);
        // After waiting, the current screen is Cart. The call with delay -1 never started X, so
        // only two StartScreenName events exist: Home and Cart.
        assertEquals("Cart", agent.screenTracker.getScreenNamesState().screenName);
        host.module.endScreen();
        assertNull(agent.getCurrentScreen());
        assertEquals(2, events.get(EventType.StartScreenName).size());

        host.module.notifyScreenLoadBegin("Checkout");
        host.module.notifyScreenLoaded("Checkout");
        host.module.notifyScreenUnload("Checkout");
        // Unloads arrive in the order Home, Cart, Checkout. Checkout's timer has stopped, since
        // its load began, completed and was unloaded.
        assertEquals("[Home, Cart, Checkout]", events.get(EventType.PageUnload).stream().map(unload -> unload.pageName)
                .collect(Collectors.toList()).toString());
        PageTimers checkout = events.get(EventType.PageUnload).get(2).getProperty("PageUnloadMetrics");
        assertFalse(checkout.getPrimaryTimer().running);
    }

    @Test
    public void maskingFollowsTheModuleCallsAndTheConfiguration() throws Exception {
        WritableMap flags = Arguments.createMap();
        flags.putString("touchMode", "CENTER");
        flags.putBoolean("omitAnalytics", true);
        host.module.setViewAsSensitive(StoryboardHost.BUTTON, flags);
        host.module.disableViewHiding(StoryboardHost.TEXT);
        // Marks views with class name WebView as masked on screens named "Activity", in text mode.
        agent.maskingManager.applyConfig(ConfigParser.getInstance().parse("{\"sensitiveData\":{\"android\":{\"screens\":"
                + "[{\"name\":\"Activity\",\"mode\":\"text\",\"mask_views\":[{\"className\":\"WebView\"}]}]}}}"));
        // Gives the module calls and the configuration time to apply before the views are checked.
        host.idle(100);

        MaskingManager masking = agent.maskingManager;
        // The rule group for the current screen. trackView returns a pair: a reference to a view
        // and that view's VisibilityFlags.
        ElementGroup rules = masking.createViewBinding(agent.screenTracker.getScreenNamesState());
        VisibilityFlags button = masking.trackView(host.button, rules, null).second;
        assertEquals(VisibilityFlags.TouchState.CENTER, button.getTouchState());
        assertTrue(button.isSensitive() && button.isOmitAnalytics());
        assertFalse(masking.trackView(host.text, rules, null).second.isSensitive());
        assertTrue(masking.trackView(host.web, rules, null).second.isSensitive());
        // A field its level masks is sensitive itself, so the scan of the layout stops at it.
        assertTrue(masking.trackView(host.edit, rules, null).second.isSensitive());
        // Scanning the field's parent returns the field itself as the view found.
        assertSame(host.edit, masking.trackView((View) host.edit.getParent(), rules, null).first.get());
    }

    @Test
    public void aViewTagIsReadBackForItsView() throws Exception {
        host.module.setViewTag(StoryboardHost.BUTTON, "buy");
        host.idle(100);
        // The registry plugin under id 16 is read as a ViewTagMatcher, which maps the button back
        // to the tag set by the module.
        assertEquals("buy", ((ViewTagMatcher) agent.pluginRegistry.getPlugin(16)).extractId(host.button));
    }

    @Test
    public void backgroundAndCrashReachTheBusAndTheCrashGoesOnToTheAppsHandler() throws Exception {
        // This trim level is treated as the app going to the background: one Background event, and
        // AppState reports background.
        host.activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, events.get(EventType.Background).size());
        assertTrue(((AppState) agent.appState).isInBackground());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught-exception handler runs on the crashing thread before it ends, so join waits
        // until both the Error event and the hand-on have happened.
        thread.join();
        EventData crash = events.get(EventType.Error).get(0);
        assertEquals("boom", crash.<Throwable>getProperty("exception").getMessage());
        assertEquals(Boolean.TRUE, crash.getProperty("isFatalException"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    @Test
    public void aViewIntentGivesTheSessionsReferrer() {
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item/7?src=mail"))).setup();
        // The plugin under id 13, read as DeviceInfo, keeps the full URI string of the launching
        // ACTION_VIEW intent.
        assertEquals("https://shop.example/item/7?src=mail", ((DeviceInfo) agent.pluginRegistry.getPlugin(13)).referrerInfo);
    }

    @Test
    public void fragmentsExcludeScreensByFirstOrAnyNameAndAFilterStopsTheRest() {
        List<FragmentInfo> fragments = Arrays.asList(new FragmentInfo("Menu"), new FragmentInfo("Cart"));
        ScreenNamesState state = new ScreenNamesState(null, fragments, "Main");
        // Fragments are Menu then Cart. Checking only the first name, Menu, does not match Cart;
        // checking any name does. With Cart alone, it is first, so it matches either way.
        assertFalse(state.matchesExclusion(Collections.singleton("Cart"), false));
        assertTrue(state.matchesExclusion(Collections.singleton("Cart"), true));
        assertTrue(new ScreenNamesState(null, fragments.subList(1, 2), "Main").matchesExclusion(Collections.singleton("Cart"), false));

        // A listener ahead of the adapter that filters the fragment out: the adapter never records it.
        ((List<FragmentEventListener>) ((ActivityAwareSession) agent).lifecycleAdapter.fragmentDispatcher.listeners)
                .add(0, new PageTracker(agent.eventRouter) {
                    @Override
                    public void onResumed(String tag, EventData data) {
                        throw new EventFilterException("filtered", true);
                    }
                });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "f").commitNow();
        assertTrue(((AppState) agent.appState).getFragments().isEmpty());
    }

    @Test
    public void theSameCrashTwiceIsReportedAndHandedOnOnce() {
        RuntimeException crash = new RuntimeException("once");
        agent.crashHandler.uncaughtException(Thread.currentThread(), crash);
        // The same exception object reported twice counts once, and a different exception counts
        // again. This gives 2 Error events and 2 hand-ons.
        agent.crashHandler.uncaughtException(Thread.currentThread(), crash);
        agent.crashHandler.uncaughtException(Thread.currentThread(), new RuntimeException("other"));
        assertEquals(2, events.get(EventType.Error).size());
        assertEquals(2, handedOn.size());
    }

    @Test
    public void aScreenUnloadWithoutLoadIsDroppedAndOneNeverBegunHasNoLoadTime() {
        // An unload with no prior load of that screen is dropped.
        host.module.notifyScreenUnload("Never");
        // "Late" is loaded without a begin and then unloaded. Its single PageUnload has a primary
        // timer elapsed of 0.
        host.module.notifyScreenLoaded("Late");
        host.module.notifyScreenUnload("Late");
        List<EventData> unloads = events.get(EventType.PageUnload);
        assertEquals(1, unloads.size());
        assertEquals(0, unloads.get(0).<PageTimers>getProperty("PageUnloadMetrics").getPrimaryTimer().getElapsed());
    }
}
