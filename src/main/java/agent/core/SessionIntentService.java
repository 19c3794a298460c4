package agent.core;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a report request's Intent extras into the map the request handler reads.
 */
public final class SessionIntentService {

    private SessionIntentService() {
    }

    public static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String, Object> map = new HashMap<>();
        for (String key : extras.keySet()) {
            map.put(key, extras.get(key));
        }
        return map;
    }
}
