package app.report;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import agent.core.Agent;
import agent.core.AgentBase;
import agent.core.AgentJob;
import analytics.store.EventDatabase;
import analytics.store.EventStoreFactory;
import com.soltefen.mobile.SoltefenService;
import report.standin.ReportServer;
import sdk.StoryboardHost;

/**
 * The upload path on a session the Storyboard module started with the report-server stand-in: the root's dispatch
 * loop, run by hand, hands the queued events to the report service; the Android system's part (the enqueued job work
 * handed to AgentJob) uploads them, and the answer's clse reaches JS. Then the stand-in stopped and restarted around a
 * dispatch, and SoltefenService started with the root's batch Intent. Prints what came back at each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class UploadExample {

    public static final String APP_ID = "0b6f1c52-8f2e-4f8e-9c1e-3a4b5c6d7e8f";

    /**
     * The module's start with the stand-in, as JS calls it, listening for its events. Once the session started, the
     * root's dispatch loop is stopped, to be run by hand, and a tap on the Button through the window (the activity
     * resumed after start) activates the session: its events are queued. Returns the root.
     */
    public static AgentBase start(StoryboardHost host) throws Exception {
        host.module.addListener("SessionStartedWithConfiguration");
        host.module.start(host.url, APP_ID, false, false, Arguments.createArray(), false, 0, null);
        waitFor(() -> jsEvent(host, "SessionStartedWithConfiguration") != null);
        AgentBase root = Agent.getDelegate();
        root.dispatchLoop.stop();
        host.idle(100);
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(host.activity);
        instrumentation.callActivityOnResume(host.activity);
        host.tap(host.button);
        return root;
    }

    /** What JS got with the first event of that name, or null; the SDK's threads add to the host's list. */
    public static String jsEvent(StoryboardHost host, String name) {
        for (Object event : host.context.getEmittedEvents().toArray()) {
            if (event != null && name.equals(((Object[]) event)[0])) {
                return String.valueOf(((Object[]) event)[1]);
            }
        }
        return null;
    }

    /** The system's part: each enqueued work Intent goes to a new AgentJob; returns how many ran. */
    public static int runEnqueuedWork() {
        List<Intent> work = KeptJobWork.take();
        for (Intent intent : work) {
            AgentJob job = Robolectric.buildService(AgentJob.class).create().get();
            job.onHandleWork(intent);
        }
        return work.size();
    }

    /** One run of the root's dispatch loop by hand: the loop sends the queued batch, the job runs it, the result comes back. */
    public static void dispatch(AgentBase root) {
        DispatchLoop loop = root.dispatchLoop;
        loop.run();
        waitFor(() -> runEnqueuedWork() > 0 || !loop.inFlight.get());
        waitFor(() -> !loop.inFlight.get());
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void printStore(Context app) {
        EventDatabase store = new EventStoreFactory(app).createStore();
        for (String session : store.getSessionIds()) {
            System.out.println("  stored (SQLite reports) session " + session + ": " + store.getEvents(session).size() + " events");
        }
    }

    static void printRequests(ReportServer server, int from) {
        for (int i = from; i < server.requests.size(); i++) {
            System.out.println("  stand-in got " + server.requests.get(i).method + " " + server.requests.get(i).path
                    + " -> " + server.requests.get(i).status);
        }
    }

    @Test
    public void run() throws Exception {
        StoryboardHost host = new StoryboardHost();
        System.out.println("report-server stand-in at " + host.url);
        host.module.addListener("ClseUpdated");
        AgentBase root = start(host);
        System.out.println("session " + Agent.getSessionId() + " started; a tap through the window, reportEvent(purchase)");
        host.module.reportEvent("purchase", Arguments.createMap());

        System.out.println("1. upload: the root's dispatch loop sends the queued events, AgentJob uploads them");
        dispatch(root);
        printRequests(host.server, 0);
        System.out.println("  back: tokens " + root.requestData.getHeaders() + ", JS ClseUpdated " + jsEvent(host, "ClseUpdated"));

        System.out.println("2. reportEvent(purchase), upload while the stand-in is stopped");
        host.module.reportEvent("purchase", Arguments.createMap());
        int port = host.server.port();
        int seen = host.server.requests.size();
        host.server.stop();
        dispatch(root);
        System.out.println("  batch pending (session, event ids): " + root.recorder.getPendingBatch());
        printStore(host.activity.getApplication());
        host.server.start(port);
        System.out.println("  stand-in running again; next dispatch");
        dispatch(root);
        printRequests(host.server, seen);

        System.out.println("3. reportEvent(purchase); the root's batch Intent started SoltefenService in place of AgentJob");
        host.module.reportEvent("purchase", Arguments.createMap());
        seen = host.server.requests.size();
        root.dispatchLoop.run();
        Intent intent = KeptJobWork.take().get(0);
        System.out.println("  Intent: Request " + intent.getIntExtra("Request", -1) + ", event_ids " + intent.getIntegerArrayListExtra("event_ids"));
        Robolectric.buildService(SoltefenService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !root.dispatchLoop.inFlight.get());
        printRequests(host.server, seen);
        System.out.println("  back: batch still pending " + root.recorder.getPendingBatch());
        host.module.stop();
        host.server.stop();
    }
}
