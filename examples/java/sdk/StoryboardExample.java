package sdk;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import agent.core.Agent;
import agent.core.HybridWebViewBridge;
import app.report.KeptJobWork;
import app.report.UploadExample;

/**
 * Runs the Storyboard React Native module's session-control methods as JS would, with the report-server stand-in
 * running, and prints each callback, each event emitted to JS and each request the stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class StoryboardExample {
    static final String APP_ID = "5d1b6a0c-2f7e-4d8a-9c3b-1e2f3a4b5c6d";

    @Test
    public void run() throws Exception {
        StoryboardHost host = new StoryboardHost();
        WritableArray noScreens = Arguments.createArray();
        System.out.println("report server stand-in at " + host.url);
        host.module.addListener("SessionStartedWithConfiguration");

        System.out.println("start(" + host.url + ", " + APP_ID + ", ...)");
        host.module.start(host.url, APP_ID, false, true, noScreens, false, 0, null);
        host.idle(1500);
        host.printNew();

        System.out.println("a tap on the Button (the activity resumed after start), reportEvent(purchase); upload:");
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(host.activity);
        instrumentation.callActivityOnResume(host.activity);
        int[] at = new int[2];
        host.button.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View decor = host.activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        WritableMap purchase = Arguments.createMap();
        purchase.putInt("amount", 3);
        purchase.putString("currency", "EUR");
        host.module.reportEvent("purchase", purchase);
        host.idle(6000);
        System.out.println("  report jobs run: " + UploadExample.runEnqueuedWork());
        host.idle(1000);
        host.printNew();

        System.out.println("sessionId, generateSessionLink, integrationTokens:");
        host.module.sessionId(StoryboardHost.print("sessionId"), StoryboardHost.print("sessionId error"));
        host.module.generateSessionLink(StoryboardHost.print("sessionLink"), StoryboardHost.print("sessionLink error"));
        host.module.isIntegrationTokensReady("appsflyer", StoryboardHost.print("isIntegrationTokensReady"), StoryboardHost.print("error"));
        host.module.integrationTokens("appsflyer", StoryboardHost.print("integrationTokens"), StoryboardHost.print("error"));

        System.out.println("pauseSession, resumeSession:");
        host.module.pauseSession();
        System.out.println("  WebView context while paused: " + hybridBridge().jsBridge.getContext());
        host.module.resumeSession();

        System.out.println("trackView(WebView):");
        host.module.trackView(StoryboardHost.WEB);
        host.idle(100);
        System.out.println("  tracked WebViews: " + hybridBridge().webViewCount());
        System.out.println("  JS bridge getContext(): " + hybridBridge().jsBridge.getContext());

        System.out.println("stop:");
        host.module.stop();
        host.printNew();

        System.out.println("optOut, start (excluded: opted out):");
        host.module.optOut();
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
        System.out.println("  running: " + Agent.isEnabled());
        host.server.stop();
    }

    static HybridWebViewBridge hybridBridge() {
        return Agent.getDelegate().hybridBridge;
    }
}
