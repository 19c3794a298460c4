package app.report;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import agent.core.AgentJob;
import agent.core.CallbackForwarder;
import analytics.store.EventDatabase;
import analytics.store.EventStoreFactory;
import app.event.EmptyJsonSupplier;
import app.events.BaseEvent;
import app.events.EventCollector;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events.ParcelableEvent;
import app.events.Payload;
import app.events2.DomBlobEventQueue;
import app.events2.EventType;
import app.monitor2.DeviceStateMonitor;
import app.overlay.AppState;
import app.tasks.ScheduledTaskManager;
import app.telemetry.DeviceInfo;
import app.telemetry.SystemMetrics;
import app.telemetry2.BatteryLevelProvider;
import com.soltefen.mobile.SoltefenService;
import config.FeatureFlags;
import device.DeviceIdStore;
import report.standin.ReportServer;

/**
 * The upload path, from the event queue to the report-server stand-in and back. It does the
 * composition root's part (the parts joined as the root joins them, events put on the queue) and
 * the Android system's part (the enqueued job work handed to AgentJob; SoltefenService started
 * with a batch Intent), and prints what came back at each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class UploadExample {

    public static final String APP_ID = "0b6f1c52-8f2e-4f8e-9c1e-3a4b5c6d7e8f";

    /** The report side as the composition root joins it. */
    public static class Parts {
        public final Application app = RuntimeEnvironment.getApplication();
        public final ScheduledTaskManager scheduler = new ScheduledTaskManager();
        public final DeviceIdStore deviceIds = new DeviceIdStore();
        public final Request.Data data;
        public final ReportService report;
        public final DomBlobEventQueue queue;
        public final DispatchLoop loop;
        public final List<String> clse = new ArrayList<>();

        public Parts(String url) {
            Map<String, Object> settings = new HashMap<>();
            settings.put("url", url);
            settings.put("appid", APP_ID);
            ServiceMetaConfig meta = new ServiceMetaConfig(app, AgentJob.class, settings, new FeatureFlags());
            data = new Request.Data(url, APP_ID, deviceIds.getVisitorId(), "1.0", null, null);
            report = new ReportService(app, data, meta, null, new DeviceInfo(), scheduler, new CallbackForwarder(),
                    () -> System.out.println("security breach"));
            report.setClseCallback(clse::add);
            // the activity callbacks keep it; the app is in the foreground here
            AppState appState = new AppState();
            appState.inBackground = false;
            queue = new DomBlobEventQueue(app, deviceIds, appState, new EventCollector<>(), () -> true,
                    new EventSynchronizer(), new SessionService(app), scheduler, data, null,
                    new DeviceStateMonitor(new BatteryLevelProvider(app), new DeviceInfo(), new FeatureFlags()),
                    () -> System.out.println("  light mode"));
            loop = new DispatchLoop(queue, report, scheduler, 500);
            waitFor(report::isEnabled);
        }

        public void addEvents(int count) throws Exception {
            for (int i = 0; i < count; i++) {
                queue.addEvent(event(System.currentTimeMillis()));
            }
        }
    }

    public static EventInfo event(long time) throws Exception {
        EventInfo info = new EventInfo("tap", EventType.domEvent);
        info.setStartTime(time);
        info.setScreenName("Home");
        info.setCapture(EmptyJsonSupplier.EMPTY);
        info.setPageState(new Payload(new byte[256], 256));
        info.setSessionState(new SystemMetrics());
        return info;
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

    /** One dispatch run by hand: the loop sends the queued batch, the job runs it, the result comes back. */
    public static void dispatch(Parts parts) {
        parts.loop.run();
        waitFor(() -> runEnqueuedWork() > 0 || !parts.loop.inFlight.get());
        waitFor(() -> !parts.loop.inFlight.get());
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

    static void printStore(Application app) {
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
        ReportServer server = new ReportServer();
        String url = server.start();
        System.out.println("report-server stand-in at " + url);
        Parts parts = new Parts(url);

        System.out.println("1. upload: 3 events queued, the started loop sends them, AgentJob uploads them");
        parts.addEvents(3);
        parts.loop.start();
        waitFor(() -> runEnqueuedWork() > 0);
        waitFor(() -> !parts.loop.inFlight.get());
        parts.loop.stop();
        printRequests(server, 0);
        System.out.println("  back: tokens " + parts.data.getHeaders() + ", clse " + parts.clse);

        System.out.println("2. upload while the stand-in is stopped");
        int port = server.port();
        int seen = server.requests.size();
        server.stop();
        parts.addEvents(2);
        dispatch(parts);
        printStore(parts.app);
        server.start(port);
        System.out.println("  stand-in running again; next dispatch");
        dispatch(parts);
        printRequests(server, seen);

        System.out.println("3. SoltefenService started with a batch Intent");
        seen = server.requests.size();
        Parts other = new Parts(url);
        other.addEvents(1);
        ArrayList<Parcelable> events = new ArrayList<>();
        for (BaseEvent event : other.queue.nextEvents()) {
            events.add(new ParcelableEvent((EventImpl) event));
        }
        List<Bundle> results = new ArrayList<>();
        Intent intent = new Intent(parts.app, SoltefenService.class);
        intent.putExtra("Request", 0);
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle bundle) {
                results.add(bundle);
            }
        });
        intent.putExtra("agentMetadata", parts.data);
        intent.putParcelableArrayListExtra("events", events);
        Robolectric.buildService(SoltefenService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !results.isEmpty());
        printRequests(server, seen);
        Bundle result = results.get(0);
        System.out.println("  back: result " + result.getBoolean("result") + ", completedEvents "
                + result.getInt("completedEvents") + ", clse " + result.getString("clse"));
        parts.loop.stop();
        parts.report.stop();
        server.stop();
    }
}
