/*
 * Checks SessionConfigManager and ConfigParser: loading a JSON configuration, notifying listeners
 * by version key, sampling by device ratio, merging local masking settings into a remote
 * configuration, and parsing masking modes and event actions. Listener records every ConfigNode it
 * is given and declares the version keys it subscribes to. The manager is expected to notify only
 * listeners whose keys include the loaded version. Results are read back through ConfigNode
 * accessors, including dotted paths such as "monitorMetrics.cpu".
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.events2.EventAction;
import app.telemetry2.ConfigParser;
import app.telemetry2.JsonUtils;
import app.telemetry2.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SessionConfigManagerTest {

    /**
     * Subscribes to the given version keys and collects, in order, each configuration applied to
     * it.
     */
    static class Listener implements ConfigSource {
        final Collection<Integer> keys;
        final List<ConfigNode> received = new ArrayList<>();

        Listener(Integer... keys) {
            this.keys = Arrays.asList(keys);
        }

        @Override
        public Collection<Integer> getConfigKeys() {
            return keys;
        }

        @Override
        public void applyConfig(ConfigNode config) {
            received.add(config);
        }
    }

    @Test
    public void loadParsesMigratesAndNotifiesListenersOfThatVersion() throws Exception {
        SessionConfigManager manager = new SessionConfigManager();
        // Key 0 matches the version passed to loadConfiguration below and key 1 does not, so
        // storedOnly must receive nothing.
        Listener server = new Listener(0);
        Listener storedOnly = new Listener(1);
        manager.addListener(server);
        manager.addListener(storedOnly);

        assertTrue(manager.loadConfiguration("{\"maxBackupEvents\":700,\"monitorMetrics\":{\"cpu\":true},"
                + "\"whiteListScreens\":[\"com.app.LoginActivity\"]}", 0));

        assertEquals(1, server.received.size());
        assertTrue(storedOnly.received.isEmpty());
        ConfigNode config = server.received.get(0);
        assertEquals(0, config.getVersion());
        // Numbers come back as Long, here 700; 1L is only the default for a missing key.
        assertEquals(Long.valueOf(700), config.getValue("maxBackupEvents", 1L));
        assertEquals(Boolean.TRUE, config.getOrDefault("monitorMetrics.cpu", false));
        // A missing node reads as empty, not null.
        assertTrue(config.getNode("absent").isEmpty());
        // whitelisted screens become "input" screens followed by the default screen at level 5
        List<Map<String, Object>> screens = config.getNode("sensitiveData").getNode("android").getList("screens", null);
        // "com.app.LoginActivity" is shortened to its simple name.
        assertEquals("LoginActivity", screens.get(0).get("name"));
        assertEquals("input", screens.get(0).get("mode"));
        // The default screen entry carries the numeric mode 5, while the whitelisted entry carries
        // the mode name "input".
        assertEquals(5, screens.get(1).get("mode"));
        // Serialising the node and parsing it again keeps the same number of top-level keys.
        assertEquals(config.getMap().size(), new JSONObject(config.toString()).length());
    }

    @Test
    public void aDeviceRatioOfZeroMonitorsNoDeviceOnItsFirstRun() throws Exception {
        SessionConfigManager manager = new SessionConfigManager();
        SharedPreferences prefs = new PreferenceStore(RuntimeEnvironment.getApplication()).prefs;
        // Preferences are cleared on each run, so every load is a first run; a ratio of 0 must
        // leave monitorSession false in all 1000 runs, not just on average.
        for (int run = 0; run < 1000; run++) {
            prefs.edit().clear().commit();
            manager.loadConfiguration("{\"deviceMonitorSessionRatio\":0}", 0);
            assertEquals(false, manager.getSessionParams().get("monitorSession"));
        }
    }

    @Test
    public void listenerFailingWithClassCastStopsTheLoad() throws Exception {
        SessionConfigManager manager = new SessionConfigManager();
        manager.addListener(new Listener(0) {
            @Override
            public void applyConfig(ConfigNode config) {
                // Reading the string "text" as an Integer throws ClassCastException in the
                // listener, and loadConfiguration is then expected to return false.
                Integer value = config.getValue("flag", 0);
            }
        });
        assertFalse(manager.loadConfiguration("{\"flag\":\"text\"}", 0));
    }

    @Test
    public void hardenedLocalMaskingKeepsTheStricterModes() throws Exception {
        SessionConfigManager manager = new SessionConfigManager();
        ConfigNode remote = ConfigParser.getInstance().parse("{\"url\":\"r\",\"sensitiveData\":{\"android\":{\"mode\":\"text\","
                + "\"screens\":[{\"name\":\"a.Pay\",\"mode\":\"hidden\"},{\"name\":\"Home\",\"mode\":\"none\"}]}}}");
        String local = "{\"url\":\"l\",\"sensitiveData\":{\"android\":{\"mode\":\"input\",\"global\":{\"unmask_views\":[]},"
                + "\"screens\":[{\"name\":\"Pay\",\"mode\":\"input\"},{\"name\":\"Home\",\"mode\":\"input\"},{\"name\":\"Other\",\"mode\":\"none\"}]}}}";

        // With hardening, the local url "l" wins, the top-level mode stays the stricter "text",
        // and the screens come out hidden, input and text: a.Pay keeps hidden over the local
        // input, Home rises from none to input, and the local-only Other rises from none to text.
        ConfigNode merged = new MapConfigNode(JsonUtils.toMap(manager.processMaskedJson(remote, local, true)), 0, null);
        ConfigNode android = merged.getNode("sensitiveData.android");
        assertEquals("l", merged.getValue("url"));
        assertEquals("text", android.getValue("mode"));
        // The local unmask_views list is not carried into the merged global node.
        assertFalse(android.getNode("global").has("unmask_views"));
        List<Map<String, Object>> screens = android.getList("screens", null);
        assertEquals("hidden", screens.get(0).get("mode"));
        assertEquals("input", screens.get(1).get("mode"));
        assertEquals("text", screens.get(2).get("mode"));

        // without hardening the remote configuration wins and local keys only fill gaps
        ConfigNode plain = new MapConfigNode(JsonUtils.toMap(manager.processMaskedJson(remote,
                "{\"url\":\"l\",\"localOnly\":1}", false)), 0, null);
        assertEquals("r", plain.getValue("url"));
        assertEquals(Integer.valueOf(1), plain.getValue("localOnly"));
        // An empty remote and an empty local give "{}".
        assertEquals("{}", manager.processMaskedJson(ConfigNodes.empty(), "{}", true));
    }

    @Test
    public void parserReadsModeNamesLevelsAndActions() {
        ConfigParser parser = ConfigParser.getInstance();
        // "Input" gives 2 regardless of case, and "5" gives 5; "null" and the out-of-range "9"
        // fall back to the default passed as the second argument.
        assertEquals(Integer.valueOf(2), parser.parseMode("Input", 4));
        assertEquals(Integer.valueOf(5), parser.parseMode("5", 1));
        assertEquals(Integer.valueOf(4), parser.parseMode("null", 4));
        assertEquals(Integer.valueOf(4), parser.parseMode("9", 4));
        // Level 5 maps back to the name "hidden".
        assertEquals("hidden", parser.modeName(5));
        // A node whose mode is "text" gives the default level 3, and an empty node gives null.
        assertEquals(Integer.valueOf(3), parser.parseDefaultMode(new MapConfigNode(
                new java.util.HashMap<>(java.util.Collections.singletonMap("mode", (Object) "text")), 0, parser), null));
        assertNull(parser.parseDefaultMode(ConfigNodes.empty(), null));
        // Action names match regardless of case and spacing ("Long Press", "swipe"); unknown names
        // are dropped, and a null list gives null.
        assertEquals(java.util.EnumSet.of(EventAction.LongPress, EventAction.Swipe),
                parser.parseEventActions(Arrays.asList("Long Press", "swipe", "unknown")));
        assertNull(parser.parseEventActions(null));
    }
}
