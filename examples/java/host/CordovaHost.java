package host;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova host's part, as its PluginManager does it: an activity with a CordovaInterface and a web view,
 * plugins initialized through privateInitialize and called through execute with a CallbackContext.
 * The web view records every plugin result that reaches it.
 */
public class CordovaHost {

    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final List<PluginResult> results = new ArrayList<>();
    private final CordovaPreferences preferences = new CordovaPreferences();
    public final CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            results.add(result);
        }
    };

    public <T extends CordovaPlugin> T load(String service, T plugin) {
        plugin.privateInitialize(service, cordova, webView, preferences);
        return plugin;
    }

    public boolean exec(CordovaPlugin plugin, String action, String rawArgs) throws Exception {
        return plugin.execute(action, new JSONArray(rawArgs), new CallbackContext(action, webView));
    }

    /** The last result's status name and message, e.g. "OK" or "ERROR: ...". */
    public String lastResult() {
        if (results.isEmpty()) {
            return "none";
        }
        PluginResult r = results.get(results.size() - 1);
        String status = PluginResult.Status.values()[r.getStatus()].name();
        return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? status + ": " + r.getStrMessage() : status;
    }
}
