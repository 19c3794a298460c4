/*
 * Drives the Storyboard module and the running agent through numbered steps on StoryboardHost's
 * activity, and prints each step's label and then what the agent's fields report afterwards. run
 * builds the host, swaps in a printing default crash handler, starts the module and waits. After
 * the start it wraps every bus listener with printBusEvents, so each event the steps cause is
 * printed before it reaches the pipeline. The steps cover activities, touches, screens, masking,
 * tags, background and crash, and referrer, in that order. They share one host and the delegate
 * that Agent.getDelegate returned after the start. The run ends with stop, a final printNew and
 * the server's stop.
 */
package sdk;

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
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import agent.core.Agent;
import agent.core.AgentBase;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventRouter;
import app.monitor.ElementGroup;
import app.monitor2.PageTimers;
import app.telemetry2.ConfigParser;
import tagging.ViewTagMatcher;

/**
 * Runs the SDK's capture and masking jobs after the Storyboard module's start, on StoryboardHost's activity (a
 * Button, an EditText, a TextView and a WebView registered by React tag): activities and fragments, touches, screens
 * and page timing, masking, view tags, background and crash, referrer. Prints each event the bus gets (before the
 * pipeline takes it) and what came back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryboardCaptureExample {

    static void print(String step, Object what) {
        System.out.println("[" + step + "] " + what);
    }

    /** Prints each event the bus gets, then hands it to the consumer the root registered. */
    static void printBusEvents(EventRouter bus) {
        // For every event type, the callback already on the bus is kept in consumer, and the
        // wrapper takes its place, so events still reach the pipeline after being printed.
        for (EventDispatcher.EventType type : EventDispatcher.EventType.allTypes()) {
            EventDispatcher.EventCallback consumer = bus.listeners.get(type);
            bus.registerCallback(type, event -> {
                System.out.println("  bus: " + describe(event));
                // A type with no earlier consumer only gets printed.
                if (consumer != null) {
                    consumer.onEvent(event);
                }
            });
        }
    }

    /**
     * The PageUnloadMetrics property, when present, holds PageTimers, and their primary and
     * secondary elapsed times are added as load and visible. Events without it print no timing.
     * The activity and the view print by simple class name, or null when absent.
     */
    static String describe(EventData event) {
        PageTimers timers = (PageTimers) event.getProperties().get("PageUnloadMetrics");
        return event.getEventType() + " " + event.getTypeName() + " page=" + event.pageName + " tag=" + event.getTag()
                + " activity=" + (event.activityClass == null ? null : event.activityClass.getSimpleName())
                + " view=" + (event.getView() == null ? null : event.getView().getClass().getSimpleName())
                + " properties=" + event.getProperties()
                + (timers == null ? "" : " load=" + timers.getPrimaryTimer().getElapsed() + "ms visible="
                + timers.getSecondaryTimer().getElapsed() + "ms");
    }

    /**
     * Builds the options map that setViewAsSensitive takes in step 4, as JS would pass it: a
     * touchMode string and an omitAnalytics flag.
     */
    static WritableMap flags(String touchMode, boolean omitAnalytics) {
        WritableMap map = Arguments.createMap();
        map.putString("touchMode", touchMode);
        map.putBoolean("omitAnalytics", omitAnalytics);
        return map;
    }

    @Test
    public void run() throws Exception {
        StoryboardHost host = new StoryboardHost();
        // The app's own crash handler, which the SDK's hands each crash on to.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before start, so this printing handler is the default in place when the SDK
        // sets up its own. Step 6 checks whether the SDK's handler took over, and the original is
        // put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                print("6 crash", "app's handler called for " + error + " on " + thread.getName()));
        host.module.start(host.url, StoryboardExample.APP_ID, false, true, Arguments.createArray(), false, 0, null);
        // Pumps the main looper for 1.5 s so the start's callbacks and requests land before
        // printNew prints them.
        host.idle(1500);
        host.printNew();
        AgentBase agent = Agent.getDelegate();
        // Must come after start, because the router and the consumers registered on it exist only
        // once startAgent has built them.
        printBusEvents(agent.eventRouter);
        Instrumentation instrumentation = new Instrumentation();

        print("1 activities", "a second activity with an AndroidX fragment, started and finished");
        // The host activity pauses first, so the second activity comes in front as it would on a
        // device, and resumes again once the second one is destroyed.
        instrumentation.callActivityOnPause(host.activity);
        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so it exists before the activity's
        // lifecycle is run down on the next line.
        second.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "promo").commitNow();
        second.pause().stop().destroy();
        instrumentation.callActivityOnResume(host.activity);
        host.idle(100);

        print("2 touches", "a tap on the Button and a swipe, through the window");
        View decor = host.activity.getWindow().getDecorView();
        // Measures and lays out the window at 480x800. Without a layout every view has zero size,
        // and the tap below would land at the Button's top-left corner.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int[] at = new int[2];
        host.button.getLocationInWindow(at);
        // The centre of the Button in window coordinates. For example, a Button at (0, 100) sized
        // 200x50 is tapped at (100, 125).
        int x = at[0] + host.button.getWidth() / 2;
        int y = at[1] + host.button.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, 60 ms apart at the same point: a tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        // A second gesture with its own down time, t+100: it moves from x=400 to x=60 over 160 ms
        // while y drifts by 10, a leftward swipe.
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 400, 500, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 180, MotionEvent.ACTION_MOVE, 250, 505, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 260, MotionEvent.ACTION_UP, 60, 510, 0));
        host.idle(100);

        print("3 screens", "startScreen(Home)");
        host.module.startScreen("Home");
        // A 900 ms wait lets the screen change settle before the tracker's state is read.
        host.idle(900);
        print("3 screens", "screen state: " + agent.screenTracker.getScreenNamesState());
        print("3 screens", "startScreenWithDelay(Cart, 200), startScreenWithDelay(X, -1)");
        host.module.startScreenWithDelay("Cart", 200);
        host.module.startScreenWithDelay("X", -1);
        // The 400 ms wait is longer than Cart's 200 ms delay, so the delayed start has had time to
        // run before the state and the last recorded screen are printed.
        host.idle(400);
        print("3 screens", "screen state: " + agent.screenTracker.getScreenNamesState() + ", previous "
                + agent.screenTracker.getLastRecordedScreen());
        host.module.endScreen();
        print("3 screens", "after endScreen: " + agent.getCurrentScreen());
        host.module.notifyScreenLoadBegin("Cart");
        // The waits space load-begin, loaded and unload by about 30 ms and 20 ms, which the
        // PageUnloadMetrics timers printed by describe can show.
        host.idle(30);
        host.module.notifyScreenLoaded("Cart");
        host.idle(20);
        host.module.notifyScreenUnload("Cart");

        print("4 masking", "setViewAsSensitive(EditText, CENTER, omitAnalytics), setViewAsSensitive(Button, sideways), "
                + "disableViewHiding(TextView), a configuration rule masking WebViews");
        // Views are named by their React tags (EDIT, BUTTON, TEXT), which the host registered on
        // the UI managers.
        host.module.setViewAsSensitive(StoryboardHost.EDIT, flags("CENTER", true));
        host.module.setViewAsSensitive(StoryboardHost.BUTTON, flags("sideways", false));
        host.module.disableViewHiding(StoryboardHost.TEXT);
        // The rule is parsed with ConfigParser and handed straight to the masking manager, without
        // going through the server's configuration.
        agent.maskingManager.applyConfig(ConfigParser.getInstance().parse("{\"sensitiveData\":{\"android\":{\"screens\":"
                + "[{\"name\":\"Activity\",\"mode\":\"input\",\"mask_views\":[{\"className\":\"WebView\"}]}]}}}"));
        host.idle(100);
        // Builds the rules for the current screen state. Each of the four views then prints what
        // those rules resolve for it.
        ElementGroup rules = agent.maskingManager.createViewBinding(agent.screenTracker.getScreenNamesState());
        print("4 masking", "screen " + agent.screenTracker.getScreenNamesState() + ", level " + rules.getLevel());
        for (View view : new View[] {host.button, host.edit, host.text, host.web}) {
            print("4 masking", view.getClass().getSimpleName() + " -> " + rules.resolveForView(view, null, false));
        }

        print("5 tags", "setViewTag(Button, buy)");
        host.module.setViewTag(StoryboardHost.BUTTON, "buy");
        host.idle(100);
        // Slot 16 of the plugin registry holds the ViewTagMatcher that startAgent registers, so
        // this reads back the tag set through the module.
        print("5 tags", "tag read back for the Button: "
                + ((ViewTagMatcher) agent.pluginRegistry.getPlugin(16)).extractId(host.button));

        print("6 background", "the app sent to the background");
        // The system sends TRIM_MEMORY_UI_HIDDEN when the app's UI is no longer visible. Here it
        // stands for going to the background.
        host.activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        print("6 crash", "an uncaught exception on a thread; SDK handler installed: "
                + (Thread.getDefaultUncaughtExceptionHandler() instanceof app.monitor.CrashExceptionHandler));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("payment failed");
        }, "worker");
        worker.start();
        // join waits until the worker has died and the uncaught exception has gone through the
        // handler chain, so its output prints before the original handler is restored.
        worker.join();
        // Restores the default handler saved before the run, so later tests in the JVM don't
        // inherit either handler.
        Thread.setDefaultUncaughtExceptionHandler(original);

        print("7 referrer", "an activity started with a VIEW intent");
        // The new activity goes through the lifecycle adapter, whose listeners include the
        // ReferrerTracker built over deviceInfo. The next line reads what ended up in
        // referrerInfo.
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item/7?src=mail"))).setup();
        print("7 referrer", "DeviceInfo referrer: " + agent.deviceInfo.referrerInfo);

        host.module.stop();
        // The wait lets the stop's callbacks and final requests arrive before printNew prints
        // them, and before the server is shut down.
        host.idle(300);
        host.printNew();
        host.server.stop();
    }
}
