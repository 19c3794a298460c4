package app.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import agent.core.SessionListenerHub;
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

/**
 * The app's part of network capture: an OkHttpClient with the SDK's interceptor calls a local
 * endpoint (MockWebServer) before, during and after a session, and once with the connection
 * refused. It does by hand the agent's part (registry with bus, configuration and feature flags;
 * session started and stopped) and prints each PayLoad event that reaches the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureExample {

    static final String CONFIG = "{\"okhttpCapture\":true,\"rawCapture\":{\"statusCodes\":[],\"maxPayLoadSize\":4096,"
            + "\"masking\":[{\"urlRegex\":\"/login\",\"headersToMask\":[\"Authorization\"],\"headersToExclude\":[\"Cookie\"],"
            + "\"request\":{\"actions\":[{\"actionType\":\"maskField\",\"pattern\":\"password\"}]}}]}}";

    final PayloadFilter rules = new PayloadFilter();

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        ConfigNode config = ConfigParser.getInstance().parse(CONFIG);
        rules.applyConfig(config);
        FeatureFlags flags = new FeatureFlags();
        flags.applyConfig(config);
        EventRouter bus = new EventRouter();
        bus.registerCallback(EventDispatcher.EventType.PayLoad, data -> print((RawHttpEvent) data.getProperty("rawhttp")));
        PluginRegistry registry = new PluginRegistry();
        registry.plugins.put(4, bus);
        registry.plugins.put(11, config);
        registry.plugins.put(12, flags);

        SessionListenerHub hub = SessionListenerHub.getInstance();
        hub.attach(registry);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(hub.createListener()).build();

        System.out.println("-- before start");
        call(client, server, new Request.Builder().url(server.url("/items")));
        hub.onSessionStarted(null);
        System.out.println("-- session started");
        call(client, server, new Request.Builder().url(server.url("/items")));
        call(client, server, new Request.Builder().url(server.url("/login")).header("Authorization", "Bearer abc")
                .header("Cookie", "s=1").post(RequestBody.create("{\"user\":\"ann\",\"password\":\"secret\"}",
                        MediaType.get("application/json"))));
        int refused;
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        call(client, server, new Request.Builder().url("http://127.0.0.1:" + refused + "/down"));
        hub.onSessionStopped();
        System.out.println("-- session stopped");
        call(client, server, new Request.Builder().url(server.url("/items")));
        server.shutdown();
    }

    static void call(OkHttpClient client, MockWebServer server, Request.Builder request) {
        server.enqueue(new MockResponse().setBody("{\"items\":[1,2]}").addHeader("Content-Type", "application/json"));
        Request built = request.build();
        try (Response response = client.newCall(built).execute()) {
            System.out.println("app: " + built.method() + " " + built.url() + " -> " + response.code() + " " + response.body().string());
        } catch (IOException e) {
            System.out.println("app: " + built.method() + " " + built.url() + " -> " + e);
        }
    }

    void print(RawHttpEvent event) {
        System.out.println("PayLoad event: " + event.getMethod() + " " + event.getUrl() + " status " + event.getStatusCode()
                + ", started " + event.getStartTime() + ", took " + event.getDurationMillis() + " ms");
        print("  request", event.getRequestPayload());
        print("  response", event.getResponsePayload());
        for (RuleSet rule : rules.findMaskingRules(event.getUrl())) {
            System.out.println("  masking rule " + rule.getPattern() + ": headers masked " + rule.getMaskedHeaders()
                    + ", excluded " + rule.getExcludedHeaders());
            for (IdentifierKey action : rule.getRequestBodyRules()) {
                System.out.println("  request body action " + action.getType() + " on field " + new String(action.getTarget()));
            }
        }
    }

    static void print(String what, PayloadData data) {
        System.out.println(what + " headers:");
        for (Map.Entry<String, java.util.List<String>> header : data.getHeaders().entrySet()) {
            System.out.println("    " + header.getKey() + ": " + header.getValue());
        }
        System.out.println(what + " body (" + data.getContentLength() + " bytes, truncated " + data.isTruncated() + "): "
                + (data.getPayload() == null ? null : new String(data.getPayload())));
    }
}
