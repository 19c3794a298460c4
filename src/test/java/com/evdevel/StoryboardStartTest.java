/*
 * Starts the agent in two ways, through the React Native module and directly with Agent.start,
 * against a ReportServer that serves the configuration over HTTP. setUp grants INTERNET and starts
 * the server, and tearDown stops both the agent and the server. Events sent to JavaScript are read
 * back from the ReactApplicationContext. Configuration arrives asynchronously, so the helpers poll
 * with short sleeps while idling the main looper. The cases covered are a normal start, a
 * configuration that excludes the session, and a cached configuration that stays in force until a
 * fetch succeeds.
 */
package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import agent.core.Agent;
import agent.core.AgentBase;
import agent.core.CallbackForwarder;
import agent.core.StartupSettings;
import app.monitor.ActivityLifecycleAdapter;
import app.telemetry2.PreferenceStore;
import report.standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class StoryboardStartTest {

    /**
     * Application id passed to every start; it appears in the configuration request path checked
     * below.
     */
    static final String APP_ID = "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d";
    final Application app = RuntimeEnvironment.getApplication();
    final ReportServer server = new ReportServer();
    String url;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // start returns the base URL that the module and the settings send requests to; a test
        // reassigns it when it restarts the server.
        url = server.start();
    }

    @After
    public void tearDown() {
        Agent.stop();
        server.stop();
    }

    /**
     * Each emitted event is an array whose first element is the event name, and only the names are
     * collected.
     */
    List<String> jsEvents(ReactApplicationContext context) {
        List<String> names = new ArrayList<>();
        for (Object[] event : context.getEmittedEvents()) {
            names.add((String) event[0]);
        }
        return names;
    }

    /**
     * Polls up to 100 times at 30 ms intervals, about three seconds, idling the main looper so
     * posted emissions happen; on timeout it returns without failing and leaves the verdict to the
     * caller's assertions.
     */
    void waitFor(ReactApplicationContext context, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !jsEvents(context).contains(event); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startThroughTheModuleFetchesTheConfigurationAndStartsTheSession() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(app);
        // The package's first native module is expected to be the StoryboardReactModule.
        StoryboardReactModule module = (StoryboardReactModule) new StoryboardReactPackage().createNativeModules(context).get(0);
        module.addListener("SessionStartedWithConfiguration");
        // The last argument becomes the first path segment of the configuration request, giving
        // GET /cu12/thickclient/config/ followed by the app id, as the assertion below expects.
        module.start(url, APP_ID, false, false, Arguments.createArray(), false, 0, "cu12");
        waitFor(context, "SessionStartedWithConfiguration");

        assertTrue(jsEvents(context).contains("SessionStartedWithConfiguration"));
        assertEquals("GET /cu12/thickclient/config/" + APP_ID, server.requests.get(0).method + " " + server.requests.get(0).path);
        assertTrue(Agent.isEnabled());
        assertNotNull(Agent.getSessionId());
        module.stop();
        // These checks run right after stop without waiting, so SessionStopped is expected to be
        // emitted, and the session id cleared, within stop.
        assertTrue(jsEvents(context).contains("SessionStopped"));
        assertNull(Agent.getSessionId());
    }

    @Test
    public void aConfigurationThatExcludesTheSessionStopsItsParts() throws Exception {
        Path excluding = Files.createTempFile("config", ".json");
        // A monitorSessionRatio of 0 should exclude the session, so this start is expected to end
        // in SessionExcludedWithReason and SessionStopped.
        Files.write(excluding, "{\"monitorSessionRatio\":0}".getBytes(StandardCharsets.UTF_8));
        ReportServer excludingServer = new ReportServer(excluding);
        ReactApplicationContext context = new ReactApplicationContext(app);
        StoryboardReactModule module = (StoryboardReactModule) new StoryboardReactPackage().createNativeModules(context).get(0);
        module.addListener("SessionExcludedWithReason");
        module.start(excludingServer.start(), APP_ID, false, false, Arguments.createArray(), false, 0, null);
        // The teardown of the agent's parts is checked only after SessionStopped has been
        // reported.
        waitFor(context, "SessionStopped");
        excludingServer.stop();
        AgentBase agent = Agent.getDelegate();

        assertTrue(jsEvents(context).contains("SessionExcludedWithReason"));
        assertFalse(agent.isStarted());
        assertTrue(agent.components.isEmpty());
        assertTrue(agent.configFetcher.executor.isShutdown());
        // Starting again after an exclusion must leave exactly one ActivityLifecycleAdapter among
        // the application's lifecycle callbacks, not one per start.
        module.start(url, APP_ID, false, false, Arguments.createArray(), false, 0, null);
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(ActivityLifecycleAdapter.class::isInstance).count());
    }

    /**
     * Minimal startup settings: report URL, app id and application; it is built again after url
     * changes.
     */
    StartupSettings settings() {
        return StartupSettings.StartupSettingsBuilder.create().setReportUrl(url).setAppId(APP_ID)
                .setApplicationContext(app).build();
    }

    @Test
    public void cachedConfigurationIsLoadedFirstKeptWhenTheFetchFailsAndReplacedByTheFetchedOne() throws Exception {
        // Seeds a stored configuration marked with a "from" value, so the test can tell where the
        // configuration in force came from.
        new PreferenceStore(app).putString("soltefen_configuration", "{\"monitorSession\":true,\"from\":\"cache\"}");
        List<Throwable> failures = new ArrayList<>();
        Agent.setSessionCallback(new CallbackForwarder() {
            @Override
            public void onSessionFailed(Throwable throwable) {
                failures.add(throwable);
            }
        });
        // The stand-in stopped: the fetch fails, the failure reaches the session callbacks as a connection
        // failure, and the cached configuration stays in force.
        server.stop();
        Agent.start(settings());
        AgentBase agent = Agent.getDelegate();
        // Polls for about three seconds for the callback; if none arrives, failures.get(0) fails
        // the test with an index error.
        for (int i = 0; i < 100 && failures.isEmpty(); i++) {
            Thread.sleep(30);
        }
        assertTrue(failures.get(0) instanceof ConnectException);
        assertEquals("cache", agent.configManager.getConfig().getValue("from"));
        Agent.stop();

        url = server.start();
        Agent.start(settings());
        agent = Agent.getDelegate();
        // Waits until the configuration version becomes 0; by then the fetched configuration is
        // expected to have replaced the cached one, as the missing "from" value shows.
        for (int i = 0; i < 100 && agent.configManager.getConfig().getVersion() != 0; i++) {
            Thread.sleep(30);
        }
        assertEquals(0, agent.configManager.getConfig().getVersion());
        assertNull(agent.configManager.getConfig().getValue("from"));
    }
}
