package sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevel.StoryboardReactModule;
import com.evdevel.StoryboardReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.fabric.FabricUIManager;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIManagerModule;

import org.robolectric.Robolectric;

import java.util.List;

import report.standin.ReportServer;

/**
 * Does the React Native host's part for the Storyboard package: an activity with a small view tree whose views are
 * registered by React tag (odd tags on the legacy UI manager, even ones on Fabric), the package's module made over
 * a ReactApplicationContext, and the report-server stand-in running on this machine.
 */
public class StoryboardHost {
    public static final int TEXT = 1, EDIT = 3, BUTTON = 4, WEB = 6;

    public final ReportServer server = new ReportServer();
    public final String url;
    public final Activity activity;
    public final ReactApplicationContext context;
    public final StoryboardReactModule module;
    public final TextView text;
    public final EditText edit;
    public final Button button;
    public final WebView web;
    private int printedEvents;
    private int printedRequests;

    public StoryboardHost() throws Exception {
        url = server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android grants a normal permission that the manifest asks for when the app is installed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        LinearLayout root = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("Total: 3 EUR");
        edit = new EditText(activity);
        button = new Button(activity);
        button.setText("Buy");
        web = new WebView(activity);
        for (View view : new View[] {text, edit, button, web}) {
            root.addView(view);
        }
        activity.setContentView(root);
        NativeViewHierarchyManager views = new NativeViewHierarchyManager();
        views.addView(TEXT, text);
        views.addView(EDIT, edit);
        views.addView(BUTTON, button);
        views.addView(WEB, web);
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        context.addNativeModule(new UIManagerModule(views));
        context.addNativeModule(new FabricUIManager(views));
        module = (StoryboardReactModule) new StoryboardReactPackage().createNativeModules(context).get(0);
    }

    /** A JS callback that prints what it is called with. */
    public static Callback print(String name) {
        return args -> System.out.println("  JS " + name + java.util.Arrays.toString(args));
    }

    /** Runs what is posted to the main thread, and lets the SDK's threads answer. */
    public void idle(long waitMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + waitMs; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() >= end) {
                return;
            }
        }
    }

    /** A tap on the view through the activity's window. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
    }

    /** Prints the events emitted to JS and the requests the stand-in recorded since the last call. */
    public void printNew() {
        List<Object[]> events = context.getEmittedEvents();
        for (; printedEvents < events.size(); printedEvents++) {
            System.out.println("  -> JS event " + events.get(printedEvents)[0] + " " + events.get(printedEvents)[1]);
        }
        for (; printedRequests < server.requests.size(); printedRequests++) {
            System.out.println("  -> report server: " + server.requests.get(printedRequests));
        }
    }
}
