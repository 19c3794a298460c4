package sdk;

import android.app.Activity;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import agent.core.Agent;
import agent.core.InterceptorProvider;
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

/**
 * The app's part of network capture, on the Storyboard example's host: an OkHttpClient with
 * InterceptorProvider.getInterceptor() calls a local endpoint (MockWebServer) before start, during
 * the session (a GET, a POST of a JSON body with a password field and an Authorization header, a
 * refused connection) and after stop. The report-server stand-in's config.json turns okhttpCapture
 * on and gives the rawCapture rules; the PayLoad events that reach the queue are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureExample {

    @Test
    public void run() throws Exception {
        StoryboardHost host = new StoryboardHost();
        MockWebServer api = new MockWebServer();
        api.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(InterceptorProvider.getInterceptor()).build();

        System.out.println("before start:");
        call(client, api, new Request.Builder().url(api.url("/items")));
        host.module.start(host.url, StoryboardExample.APP_ID, false, true, Arguments.createArray(), false, 0, null);
        host.idle(1500);
        host.printNew();
        // the app's screen while the session records
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(new TextView(screen));
        host.idle(100);

        System.out.println("during the session:");
        call(client, api, new Request.Builder().url(api.url("/items")));
        call(client, api, new Request.Builder().url(api.url("/login")).header("Authorization", "Bearer abc")
                .header("Cookie", "s=1").post(RequestBody.create("{\"user\":\"ann\",\"password\":\"secret\"}",
                        MediaType.get("application/json"))));
        int refused;
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        call(client, api, new Request.Builder().url("http://127.0.0.1:" + refused + "/down"));
        host.idle(300);
        printQueued();

        host.module.stop();
        System.out.println("after stop:");
        call(client, api, new Request.Builder().url(api.url("/items")));
        printQueued();
        api.shutdown();
        host.server.stop();
    }

    static void call(OkHttpClient client, MockWebServer api, Request.Builder request) {
        api.enqueue(new MockResponse().setBody("{\"items\":[1,2]}").addHeader("Content-Type", "application/json"));
        Request built = request.build();
        try (Response response = client.newCall(built).execute()) {
            System.out.println("  app: " + built.method() + " " + built.url() + " -> " + response.code() + " " + response.body().string());
        } catch (IOException e) {
            System.out.println("  app: " + built.method() + " " + built.url() + " -> " + e);
        }
    }

    /** The PayLoad events waiting in the queue for the next upload. */
    static void printQueued() {
        EventSynchronizer queue = (EventSynchronizer) Agent.getDelegate().eventStore;
        int count = 0;
        for (EventInfo event : queue.nativeEvents) {
            if (event.getType() == EventType.rawCapture) {
                System.out.println("  queued PayLoad event: " + event.getCapture().create());
                count++;
            }
        }
        System.out.println("  " + count + " PayLoad events in the queue");
    }
}
