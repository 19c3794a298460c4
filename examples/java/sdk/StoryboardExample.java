/*
 * Calls the Storyboard module's session-control methods in sequence on one StoryboardHost, the way
 * JS would, and prints what comes back. Because printNew keeps counters in the host, each call
 * prints only the JS events and server requests that are new since the previous one. The sequence
 * runs: start, a tap with a custom event and its upload, the id and link queries, pause and
 * resume, trackView, stop, opt-out and opt-in, a start with a malformed app id, and a start
 * against a second server whose configuration excludes the session. Later steps rely on the state
 * earlier ones leave behind.
 */
package sdk;

import android.app.Instrumentation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import agent.core.Agent;
import agent.core.HybridWebViewBridge;
import app.monitor.ActivityLifecycleAdapter;
import app.report.KeptJobWork;
import app.report.UploadExample;
import report.standin.ReportServer;

/**
 * Runs the Storyboard React Native module's session-control methods as JS would, with the report-server stand-in
 * running, and prints each callback, each event emitted to JS and each request the stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class StoryboardExample {
    /**
     * The app id in UUID form that the valid starts use. The start with "my-app" contrasts with
     * it.
     */
    static final String APP_ID = "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d";

    @Test
    public void run() throws Exception {
        StoryboardHost host = new StoryboardHost();
        WritableArray noScreens = Arguments.createArray();
        System.out.println("report server stand-in at " + host.url);
        // Subscribes to the named event before start, as a JS listener would.
        host.module.addListener("SessionStartedWithConfiguration");

        System.out.println("start(" + host.url + ", " + APP_ID + ", ...)");
        host.module.start(host.url, APP_ID, false, true, noScreens, false, 0, null);
        host.idle(1500);
        host.printNew();

        System.out.println("a tap on the Button (the activity resumed after start), reportEvent(purchase); upload:");
        Instrumentation instrumentation = new Instrumentation();
        // Pausing and resuming after start lets the lifecycle adapter, installed during start, see
        // the host activity resume before the tap.
        instrumentation.callActivityOnPause(host.activity);
        instrumentation.callActivityOnResume(host.activity);
        host.tap(host.button);
        WritableMap purchase = Arguments.createMap();
        purchase.putInt("amount", 3);
        purchase.putString("currency", "EUR");
        host.module.reportEvent("purchase", purchase);
        // the dispatch loop runs every 5 s: wait until the stand-in has the upload (at most 20 s)
        int jobs = 0;
        // Each round pumps the main looper for 100 ms, then runs any enqueued report work and adds
        // its count to jobs. The loop ends once the server has an upload or 20 s have passed, and
        // the output continues either way.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && host.server.uploads.isEmpty(); jobs += UploadExample.runEnqueuedWork()) {
            host.idle(100);
        }
        // An extra 500 ms lets the server's responses and any follow-up callbacks arrive before
        // printing.
        host.idle(500);
        System.out.println("  report jobs run: " + jobs);
        host.printNew();

        System.out.println("sessionId, generateSessionLink, integrationTokens:");
        // Each print callback labels its output, so success and error results can be told apart in
        // the log.
        host.module.sessionId(StoryboardHost.print("sessionId"), StoryboardHost.print("sessionId error"));
        host.module.generateSessionLink(StoryboardHost.print("sessionLink"), StoryboardHost.print("sessionLink error"));
        host.module.isIntegrationTokensReady("appsflyer", StoryboardHost.print("isIntegrationTokensReady"), StoryboardHost.print("error"));
        host.module.integrationTokens("appsflyer", StoryboardHost.print("integrationTokens"), StoryboardHost.print("error"));

        System.out.println("pauseSession, resumeSession:");
        host.module.pauseSession();
        // Read between pause and resume, so it shows the bridge's context while the session is
        // paused.
        System.out.println("  WebView context while paused: " + hybridBridge().jsBridge.getContext());
        host.module.resumeSession();

        System.out.println("trackView(WebView):");
        host.module.trackView(StoryboardHost.WEB);
        host.idle(100);
        // Read from the current delegate's bridge, which the trackView above should have added to.
        System.out.println("  tracked WebViews: " + hybridBridge().webViewCount());
        System.out.println("  JS bridge getContext(): " + hybridBridge().jsBridge.getContext());

        System.out.println("stop:");
        host.module.stop();
        host.printNew();

        System.out.println("optOut, start (excluded: opted out):");
        host.module.optOut();
        // AgentBase.optOut only stores a preference, so this start is the point where it is
        // checked.
        host.module.start(host.url, APP_ID, false, false, noScreens, false, 0, null);
        host.idle(300);
        host.printNew();
        System.out.println("optIn, start, stop:");
        host.module.optIn();
        host.module.start(host.url, APP_ID, false, false, noScreens, false, 0, null);
        host.idle(1500);
        host.printNew();
        host.module.stop();
        host.printNew();

        System.out.println("start with an app id that is not a UUID:");
        host.module.start(host.url, "my-app", false, false, noScreens, false, 0, null);
        host.idle(300);
        host.printNew();
        // Shows whether the agent runs after a start with the malformed id.
        System.out.println("  running: " + Agent.isEnabled());

        System.out.println("start with a configuration that excludes the session (monitorSessionRatio 0, from which the SDK decides monitorSession), then start with the first one:");
        Path excluding = Files.createTempFile("config", ".json");
        // Copies the main server's configuration with monitorSessionRatio set to 0, so this second
        // server serves a configuration that excludes the session.
        Files.write(excluding, new JSONObject(new String(Files.readAllBytes(host.server.configFile), StandardCharsets.UTF_8))
                .put("monitorSessionRatio", 0).toString().getBytes(StandardCharsets.UTF_8));
        ReportServer excludingServer = new ReportServer(excluding);
        host.module.start(excludingServer.start(), APP_ID, false, false, noScreens, false, 0, null);
        host.idle(1500);
        host.printNew();
        // Once the exclusion has stopped the agent, this shows whether it is still started and how
        // many lifecycle adapters remain on the Application.
        System.out.println("  started: " + Agent.getDelegate().isStarted() + ", lifecycle adapters: " + lifecycleAdapters(host));
        host.module.start(host.url, APP_ID, false, false, noScreens, false, 0, null);
        host.idle(1500);
        // Shows whether the count grows across a start that follows an excluded one.
        System.out.println("  after the second start, lifecycle adapters: " + lifecycleAdapters(host));
        host.module.stop();
        excludingServer.stop();
        host.server.stop();
    }

    /**
     * Reads the Application's private callback list through reflection and counts the
     * ActivityLifecycleAdapter instances. More than one means an adapter from an earlier start is
     * still registered.
     */
    static long lifecycleAdapters(StoryboardHost host) {
        List<?> callbacks = ReflectionHelpers.getField(host.activity.getApplication(), "mActivityLifecycleCallbacks");
        return callbacks.stream().filter(ActivityLifecycleAdapter.class::isInstance).count();
    }

    /**
     * Read from the delegate on each call, because every startAgent builds a new
     * HybridWebViewBridge.
     */
    static HybridWebViewBridge hybridBridge() {
        return Agent.getDelegate().hybridBridge;
    }
}
