/*
 * Calls the Healthy plugin's startHealthy action through a CordovaHost with several argument
 * pairs, plus an unknown action. After each call it prints the return value, the last callback
 * result, the orderId and expiresAt stored in the HealthySdk preferences, and the data of any
 * activity the call started.
 */
package telvevan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.CordovaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvevan.android.healthy.Healthy;

import static org.robolectric.Shadows.shadowOf;

/** Runs the Healthy plugin's startHealthy action as a Cordova host does, and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class HealthyExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        Healthy plugin = host.load("Healthy", new Healthy());
        SharedPreferences prefs = host.activity.getSharedPreferences("HealthySdk", Context.MODE_PRIVATE);
        // The cases are a valid pair, a zero second value, an empty first value, a non-numeric
        // second value and an unknown action.
        String[][] calls = {{"startHealthy", "[\"ORD-1\",\"3\"]"}, {"startHealthy", "[\"ORD-2\",\"0\"]"},
                {"startHealthy", "[\"\",\"3\"]"}, {"startHealthy", "[\"ORD-3\",\"x\"]"}, {"unknown", "[]"}};
        for (String[] call : calls) {
            // Taken before exec. When no expiresAt is stored, getLong returns 0, and the printed
            // difference is simply minus the current time.
            long now = System.currentTimeMillis();
            boolean valid = host.exec(plugin, call[0], call[1]);
            System.out.println(call[0] + " " + call[1] + " -> returned " + valid + ", callback " + host.lastResult()
                    + ", stored orderId=" + prefs.getString("orderId", null)
                    + ", expiresAt-now=" + (prefs.getLong("expiresAt", 0) - now) + " ms"
                    + ", opened " + opened(host));
        }
    }

    private static String opened(CordovaHost host) {
        // getNextStartedActivity takes the intent off the queue, so each call reports only what
        // that exec started.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getDataString();
    }
}
