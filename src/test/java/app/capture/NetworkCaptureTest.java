/*
 * Tests that HTTP calls made through an OkHttpClient carrying the SDK interceptor are captured
 * against a MockWebServer. Each test starts a session with start(), makes requests with call(),
 * and reads the rawCapture events queued in the agent's EventSynchronizer through captured().
 * Between calls, configure() loads JSON into the running agent to turn capture off, filter it or
 * limit body sizes. The tests check that only calls made while the session records are queued,
 * that the login call is masked, and that a failing call adds nothing. close() stops the agent,
 * the host's server and the mock API after each test.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.Arguments;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import agent.core.Agent;
import agent.core.InterceptorProvider;
import agent.core.SessionListenerHub;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events2.EventType;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import sdk.StoryboardHost;

/** The app's OkHttpClient with the interceptor the SDK hands out, on a session started as the module does it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {

    final MockWebServer api = new MockWebServer();
    /**
     * The interceptor is fetched once, when the test instance is built and before any session
     * exists. The same client then serves calls made before start(), during the session and after
     * Agent.stop(), so whether a call is captured depends on session state at call time.
     */
    final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(InterceptorProvider.getInterceptor()).build();
    StoryboardHost host;

    @After
    public void close() throws IOException {
        Agent.stop();
        host.server.stop();
        api.shutdown();
    }

    /** Starts the session on the report-server stand-in as the module does, and waits until it records. */
    void start() throws Exception {
        host = new StoryboardHost();
        host.module.start(host.url, "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d", false, true, Arguments.createArray(), false, 0, null);
        // Polls up to 500 times, idling 20 ms each time (about 10 seconds at most), until the hub
        // reports recording. The assertion after the loop fails the test if recording never
        // begins.
        for (int i = 0; i < 500 && !SessionListenerHub.getInstance().recording; i++) {
            host.idle(20);
        }
        assertTrue(SessionListenerHub.getInstance().recording);
    }

    /** A configuration the running session loads, as it does an updated one. */
    static void configure(String json) throws Exception {
        // The loaded configuration governs the calls made after it returns, which is what lets one
        // test switch capture off, then filter it, then reset it.
        Agent.getDelegate().configManager.loadConfiguration(json, 1);
    }

    void call(String path, String json) throws IOException {
        // One response is enqueued per request, so each call() consumes exactly its own response.
        // The body assertion below confirms the interceptor passed the response through unchanged.
        api.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // Both headers go on every call, so the /items capture can show Authorization kept and the
        // /login capture can show it masked and Cookie dropped.
        Request.Builder request = new Request.Builder().url(api.url(path)).header("Authorization", "Bearer abc").header("Cookie", "s=1");
        if (json != null) {
            request.post(RequestBody.create(json, MediaType.get("application/json")));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals("{\"ok\":true}", response.body().string());
        }
    }

    /** The captured calls waiting in the session's queue. */
    List<EventInfo> captured() {
        List<EventInfo> events = new ArrayList<>();
        // Only rawCapture events count, so other events the session queues do not change the sizes
        // the tests assert. The cast assumes the agent's eventStore is an EventSynchronizer.
        for (EventInfo event : ((EventSynchronizer) Agent.getDelegate().eventStore).nativeEvents) {
            if (event.getType() == EventType.rawCapture) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void theSessionsCallsAreQueuedWithTheLoginMasked() throws Exception {
        // This call happens before the session starts, so the captured list holds just /items and
        // /login: 2 entries.
        call("/before", null);
        start();
        call("/items", null);
        call("/login", "{\"user\":\"ann\",\"password\":\"secret\"}");
        List<EventInfo> events = captured();
        assertEquals(2, events.size());
        JSONObject items = events.get(0).getCapture().create();
        assertEquals(api.url("/items").toString(), items.getString("url"));
        // Headers are serialized as JSON arrays of values, so the single value appears as ["Bearer
        // abc"].
        assertEquals("[\"Bearer abc\"]", items.getJSONObject("request").getJSONObject("headers").getString("Authorization"));
        JSONObject login = events.get(1).getCapture().create().getJSONObject("request");
        // Masking keeps the value's length. "Bearer abc" has 10 characters and becomes ten zeros;
        // in the body, "secret" (6) becomes "000000" while "ann" is left as is.
        assertEquals("[\"0000000000\"]", login.getJSONObject("headers").getString("Authorization"));
        assertFalse(login.getJSONObject("headers").has("Cookie"));
        assertEquals("{\"user\":\"ann\",\"password\":\"000000\"}", login.getString("body"));

        // After the agent stops, the client still runs the interceptor, but nothing is queued, so
        // the count stays 2.
        Agent.stop();
        call("/after", null);
        assertEquals(2, captured().size());
    }

    @Test
    public void configurationTurnsCaptureOffOrFiltersIt() throws Exception {
        start();
        // With okhttpCapture false, even a 200 call to /a adds nothing.
        configure("{\"okhttpCapture\":false}");
        call("/a", null);
        assertTrue(captured().isEmpty());
        // the first rule that passes wins: one by host, one by URL pattern
        configure("{\"okhttpCapture\":true,\"rawCapture\":{\"filteringRules\":[{\"hosts\":[\"other.test\"],\"statusCodes\":[]},"
                + "{\"urlRegexToExclude\":[\"/health\"],\"statusCodes\":[]}]}}");
        // /health matches the second rule's urlRegexToExclude, so it is not queued. /a passes, and
        // its empty statusCodes list lets a 200 response through, giving 1.
        call("/health", null);
        assertTrue(captured().isEmpty());
        call("/a", null);
        assertEquals(1, captured().size());
        // default status codes: 4xx and 5xx only
        configure("{\"okhttpCapture\":true,\"rawCapture\":{}}");
        call("/a", null);
        api.enqueue(new MockResponse().setResponseCode(500));
        // The 500 response is enqueued separately because call() asserts an ok body. The response
        // is closed without being read.
        client.newCall(new Request.Builder().url(api.url("/b")).build()).execute().close();
        assertEquals(2, captured().size());
        // Index 1 is the /b call, since the /a call made under the default codes was never added.
        assertEquals(500, captured().get(1).getHttpEvent().getStatusCode());
    }

    @Test
    public void bodiesAreCutAtTheConfiguredSizeAndAFailedCallIsNotCaptured() throws Exception {
        start();
        // The size limit is 8 bytes. The empty statusCodes list keeps the 200 responses in the
        // capture.
        configure("{\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[],\"maxPayLoadSize\":8}}");
        // This body is 12 bytes: over 8 but not over twice 8 (16). It is read, cut to its first 8
        // bytes {"k":"01 and marked truncated, with the full length 12 kept.
        call("/a", "{\"k\":\"0123\"}");
        // This body is 18 bytes, over 16, so the captured payload is null and only its length 18
        // is stored.
        call("/b", "{\"k\":\"0123456789\"}");
        PayloadData request = captured().get(0).getHttpEvent().getRequestPayload();
        assertEquals("{\"k\":\"01", new String(request.getPayload()));
        assertTrue(request.isTruncated());
        assertEquals(12, request.getContentLength());
        // a body over twice the limit is not read, only its length is kept
        assertNull(captured().get(1).getHttpEvent().getRequestPayload().getPayload());
        assertEquals(18, captured().get(1).getHttpEvent().getRequestPayload().getContentLength());
        PayloadData response = captured().get(0).getHttpEvent().getResponsePayload();
        // The response {"ok":true} is 11 bytes, so it is cut to its first 8 bytes, {"ok":tr.
        assertEquals("{\"ok\":tr", new String(response.getPayload()));
        assertEquals(11, response.getContentLength());

        int port;
        // Binding port 0 obtains a free port. The socket is closed before the request, so nothing
        // listens there and the call throws IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/x").build()).execute();
            fail();
        } catch (IOException expected) {
            // The failed call queues nothing, so the count stays at the 2 from the /a and /b
            // calls.
            assertEquals(2, captured().size());
        }
    }
}
