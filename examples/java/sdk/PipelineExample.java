/*
 * Runs the same script three times, each on a fresh host and session: once as configured, once
 * with a config that excludes snapshots for four action types, and once with one that masks
 * TextView and EditText. A StageEventConsumer subclass registered on the root's event router lets
 * the base class process each event. It then prints the chain that carried the event and either a
 * description of what was queued or "discarded", plus the JSON the queue builds for it. The script
 * is a tap, typing, a screen change, two reportEvent calls and an uncaught exception, then
 * printing, stopping and shutting the server down.
 */
package sdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import agent.core.Agent;
import agent.core.AgentBase;
import app.events.EventImpl;
import app.events2.EventQueue;
import app.input.EditTextAdapter;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.input.TouchEventDetector;
import app.snapshot.PipelineStage;
import app.snapshot.StageEventConsumer;
import app.telemetry2.ConfigParser;

/**
 * The event pipeline's jobs on a session the Storyboard module started: a tap on the Button, text
 * typed into the EditText, a screen change, reportEvent(purchase), an uncaught exception, each
 * through the chains into the queue. Prints, per event, the chain it took and the EventInfo that
 * reached the queue with the JSON the queue builds for it (EventJson); once
 * as configured, once with snapshots turned off, once with a rule that masks the TextView (and the
 * EditText).
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineExample {

    @Test
    public void run() throws Exception {
        // A null config leaves the session's masking as it started.
        session("as configured", null);
        session("snapshots off", "{\"sensitiveData\":{\"android\":{\"global\":{\"excludeSnapshotOnActions\":"
                + "[\"Tap\",\"Activity\",\"SetText\",\"StartScreenName\"]}}}}");
        session("TextView masked", "{\"sensitiveData\":{\"android\":{\"global\":{\"mask_views\":"
                + "[{\"className\":\"TextView\"},{\"className\":\"EditText\"}]}}}}");
    }

    void session(String title, String maskingConfig) throws Exception {
        System.out.println("==== " + title);
        StoryboardHost host = new StoryboardHost();
        host.module.start(host.url, StoryboardExample.APP_ID, false, false, Arguments.createArray(), false, 0, null);
        // Gives the start time to finish before Agent.getDelegate() is read.
        host.idle(1500);
        AgentBase root = Agent.getDelegate();
        if (maskingConfig != null) {
            // Applied after start and before any event below, so every event of this session is
            // handled under it.
            root.maskingManager.applyConfig(ConfigParser.getInstance().parse(maskingConfig));
        }
        // the root's consumer, printing the chain each event takes and what reached the queue
        String[] names = {"first", "second", "third", "fourth"};
        new StageEventConsumer(root.stages, root.recorder, root.screenTracker, root.sessionIdentity) {
            @Override
            public boolean process(PipelineStage head, EventKind kind, EventInfo info) {
                boolean queued = super.process(head, kind, info);
                // Maps the head to a label by identity: main chain "first", view chain "second",
                // crash chain "third", any other head "fourth".
                String chain = names[head == stages.getMainChain() ? 0 : head == stages.getViewChain() ? 1
                        : head == stages.getCrashChain() ? 2 : 3];
                System.out.println("  " + kind + " through the " + chain + " chain: " + (queued ? describe(info) : "discarded"));
                if (queued) {
                    // The casts require the recorder to be an EventQueue and buildEvent to return
                    // an EventImpl; otherwise a ClassCastException is thrown.
                    System.out.println("    queue JSON: " + ((EventImpl) ((EventQueue) root.recorder).buildEvent(info)).getDesc());
                }
                return queued;
            }
        }.register(root.eventRouter);
        // what the window callback hands the touch detector
        TouchEventDetector touches = new TouchEventDetector(root.eventRouter, host.activity.getWindow());

        System.out.println("tap on the Button:");
        tap(touches, host.button);
        System.out.println("tap on the EditText, then typing:");
        tap(touches, host.edit);
        host.edit.setText("4111 1111 2222");
        // Advances the main looper clock 100 ms past EditTextAdapter.SETTLE_MS, so the delayed
        // handling of the typed text has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EditTextAdapter.SETTLE_MS + 100));
        System.out.println("screen change:");
        host.module.startScreen("Cart");
        host.idle(1000);
        System.out.println("reportEvent(purchase, {amount: 3, currency: EUR}):");
        WritableMap purchase = Arguments.createMap();
        purchase.putInt("amount", 3);
        purchase.putString("currency", "EUR");
        host.module.reportEvent("purchase", purchase);
        System.out.println("reportEvent(null, ...):");
        // Shows the refusal path for a null event name.
        host.module.reportEvent(null, purchase);
        System.out.println("  nothing reached the bus (Agent.reportCustomEvent refuses the null name; the module logs it)");
        System.out.println("uncaught exception:");
        // Thrown on its own thread so it goes to the uncaught exception handler while the test
        // thread continues. join() waits for it before idling.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        host.idle(3000);
        host.printNew();
        host.module.stop();
        host.idle(300);
        host.server.stop();
    }

    static void tap(TouchEventDetector touches, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates: a view at (10, 200) sized 100x40 is tapped at
        // (60, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touches.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair reads as a tap and not
        // a drag.
        touches.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String describe(EventInfo info) {
        List<String> texts = new ArrayList<>();
        // getElements may be null, and texts then stays empty.
        if (info.getElements() != null) {
            for (ViewElementInfo element : info.getElements()) {
                texts.add(element.getText());
            }
        }
        // Every part handles null: no locator prints screen=null, no view info drops view, id and
        // path, no capture prints description=null, and no page state prints snapshot=none.
        return "screen=" + (info.getLocatorInfo() == null ? null : info.getLocatorInfo().getPrimaryName())
                + (info.getViewInfo() == null ? "" : " view=" + info.getViewInfo().getViewClass().getSimpleName()
                + " id=" + info.getViewInfo().getViewId() + " path=" + info.getViewInfo().getSelector())
                + " description=" + (info.getCapture() == null ? null : info.getCapture().create())
                + " texts=" + texts
                + " snapshot=" + (info.getPageState() == null ? "none" : info.getPageState().getSize() + " bytes");
    }
}
