package app.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agent.core.Agent;
import agent.core.InterceptorProvider;
import agent.core.SessionListenerHub;
import agent.core.StartupSettings;
import android.app.Activity;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events2.EventType;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import report.standin.ReportServer;
import app.events2.EventDispatcher;
import app.events2.EventRouter;
import app.overlay.PluginRegistry;
import app.telemetry.IdentifierKey;
import app.telemetry.RuleSet;
import app.telemetry2.ConfigParser;
import config.ConfigNode;
import config.FeatureFlags;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {

    static final String MASKING = "\"masking\":[{\"urlRegex\":\"/login\",\"headersToExclude\":[\"Cookie\"],"
            + "\"headersToMask\":[\"Authorization\"],\"request\":{\"actions\":[{\"actionType\":\"maskField\",\"pattern\":\"password\"}]}}]";

    final MockWebServer server = new MockWebServer();
    final List<RawHttpEvent> captured = new ArrayList<>();
    final SessionListenerHub hub = new SessionListenerHub();
    OkHttpClient client;

    @After
    public void close() throws IOException {
        server.shutdown();
    }

    /** A hub attached to a registry with a bus, the configuration and its feature flags. */
    void attach(String config) throws Exception {
        ConfigNode node = ConfigParser.getInstance().parse(config);
        FeatureFlags flags = new FeatureFlags();
        flags.applyConfig(node);
        EventRouter router = new EventRouter();
        router.registerCallback(EventDispatcher.EventType.PayLoad,
                data -> captured.add((RawHttpEvent) data.getProperty("rawhttp")));
        PluginRegistry registry = new PluginRegistry();
        registry.plugins.put(4, router);
        registry.plugins.put(11, node);
        registry.plugins.put(12, flags);
        hub.attach(registry);
        client = new OkHttpClient.Builder().addInterceptor(hub.createListener()).build();
    }

    Response call(String path, String json) throws IOException {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}").addHeader("Set-Cookie", "s=1"));
        Request.Builder request = new Request.Builder().url(server.url(path)).header("Authorization", "Bearer abc");
        if (json != null) {
            request.post(RequestBody.create(json, MediaType.get("application/json")));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals("{\"ok\":true}", response.body().string());
            return response;
        }
    }

    List<String> queuedUrls() {
        List<String> urls = new ArrayList<>();
        for (EventInfo event : ((EventSynchronizer) Agent.getDelegate().connectionState).nativeEvents) {
            if (event.getType() == EventType.rawCapture) {
                urls.add(event.getPageInfo().getUrl());
            }
        }
        return urls;
    }

    @Test
    public void theProvidersInterceptorQueuesTrafficWhileTheSessionRecords() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        ReportServer reports = new ReportServer();
        client = new OkHttpClient.Builder().addInterceptor(InterceptorProvider.getInterceptor()).build();
        Agent.start(StartupSettings.StartupSettingsBuilder.create().setReportUrl(reports.start())
                .setAppId("5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d").setApplicationContext(RuntimeEnvironment.getApplication()).build());
        for (int i = 0; i < 100 && !SessionListenerHub.getInstance().recording; i++) {
            Thread.sleep(30);
        }
        Robolectric.buildActivity(Activity.class).setup();
        call("/items", null);
        assertEquals(Arrays.asList(server.url("/items").toString()), queuedUrls());
        Agent.stop();
        call("/after", null);
        assertEquals(1, queuedUrls().size());
        reports.stop();
    }

    @Test
    public void capturesOnlyWhileTheSessionRecords() throws Exception {
        attach("{\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[]}}");
        call("/before", null);
        assertTrue(captured.isEmpty());

        hub.onSessionStarted(null);
        call("/items", null);
        call("/login", "{\"user\":\"ann\",\"password\":\"secret\"}");
        assertEquals(2, captured.size());
        RawHttpEvent get = captured.get(0);
        assertEquals(server.url("/items").toString(), get.getUrl());
        assertEquals("GET", get.getMethod());
        assertEquals(200, get.getStatusCode());
        assertEquals(2, get.getClientType());
        assertTrue(get.getDurationMillis() >= 0);
        assertArrayEquals("{\"ok\":true}".getBytes(), get.getResponsePayload().getPayload());
        RawHttpEvent post = captured.get(1);
        assertEquals("POST", post.getMethod());
        assertEquals("{\"user\":\"ann\",\"password\":\"secret\"}", new String(post.getRequestPayload().getPayload()));
        assertEquals(Arrays.asList("Bearer abc"), post.getRequestPayload().getHeaders().get("Authorization"));
        assertEquals(Arrays.asList(server.getHostName()), post.getRequestPayload().getHeaders().get("Host"));

        hub.onSessionStopped();
        call("/after", null);
        assertEquals(2, captured.size());
    }

    @Test
    public void theAppStillGetsItsFailureAndNothingIsCaptured() throws Exception {
        attach("{\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[]}}");
        hub.onSessionStarted(null);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/x").build()).execute();
            fail();
        } catch (IOException expected) {
            assertTrue(captured.isEmpty());
        }
    }

    @Test
    public void configurationTurnsCaptureOffOrFiltersIt() throws Exception {
        attach("{\"okhttpCapture\":false}");
        hub.onSessionStarted(null);
        call("/a", null);
        assertTrue(captured.isEmpty());

        // the first rule that passes wins: one by host, one by URL pattern
        attach("{\"okhttpCapture\":true,\"rawCapture\":{\"filteringRules\":[{\"hosts\":[\"other.test\"],\"statusCodes\":[]},"
                + "{\"urlRegexToExclude\":[\"/health\"],\"statusCodes\":[]}]}}");
        call("/health", null);
        assertTrue(captured.isEmpty());
        call("/a", null);
        assertEquals(1, captured.size());
        attach("{\"okhttpCapture\":true,\"rawCapture\":{}}");
        call("/a", null); // default status codes: 4xx and 5xx only
        server.enqueue(new MockResponse().setResponseCode(500));
        client.newCall(new Request.Builder().url(server.url("/b")).build()).execute().close();
        assertEquals(2, captured.size());
        assertEquals(500, captured.get(1).getStatusCode());
    }

    @Test
    public void bodiesAreCutAtTheConfiguredSize() throws Exception {
        attach("{\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[],\"maxPayLoadSize\":8}}");
        hub.onSessionStarted(null);
        call("/a", "{\"k\":\"0123\"}");
        call("/b", "{\"k\":\"0123456789\"}");
        PayloadData request = captured.get(0).getRequestPayload();
        assertEquals("{\"k\":\"01", new String(request.getPayload()));
        assertTrue(request.isTruncated());
        assertEquals(12, request.getContentLength());
        // a body over twice the limit is not read, only its length is kept
        assertNull(captured.get(1).getRequestPayload().getPayload());
        assertEquals(18, captured.get(1).getRequestPayload().getContentLength());
        PayloadData response = captured.get(0).getResponsePayload();
        assertEquals("{\"ok\":tr", new String(response.getPayload()));
        assertEquals(11, response.getContentLength());
    }

    @Test
    public void maskingRulesComeFromTheConfigurationPerUrl() throws Exception {
        PayloadFilter filter = new PayloadFilter();
        filter.applyConfig(ConfigParser.getInstance().parse("{\"rawCapture\":{" + MASKING + "}}"));
        assertTrue(filter.findMaskingRules("https://h.test/items").isEmpty());
        List<RuleSet> rules = filter.findMaskingRules("https://h.test/LOGIN");
        assertEquals(1, rules.size());
        RuleSet rule = rules.get(0);
        assertEquals(Arrays.asList("Cookie"), rule.getExcludedHeaders());
        assertEquals(Arrays.asList("Authorization"), rule.getMaskedHeaders());
        IdentifierKey action = rule.getRequestBodyRules().iterator().next();
        assertEquals(2, action.getType());
        assertArrayEquals("password".getBytes(), action.getTarget());
        assertTrue(rule.getResponseBodyRules().isEmpty());
        assertFalse(filter.filterRules.isEmpty());
    }
}
