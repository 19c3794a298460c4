/*
 * Holds custom event definitions read from configuration, grouped by content type, and resets
 * their completion state when the component stops. applyConfig replaces the whole map only when
 * custom_events is non-empty, then checks each entry's name, type, fire rate, label and first
 * trigger rule, logging and skipping any entry that fails. Map values are CopyOnWriteArraySets
 * inside a ConcurrentHashMap, so other threads can iterate them while definitions are added.
 */
package app.events2;

import android.text.TextUtils;

import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ManagedComponent;
import app.overlay.PluginRegistry;
import app.telemetry2.ByteArrayUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventRepository implements ConfigSource, ManagedComponent {
    /**
     * content is the only accepted event type; createEventMap pre-creates one set for each entry
     * here.
     */
    public static final Collection<String> CONTENT_TYPES = Collections.singletonList("content");
    public static final Collection<String> FIRE_RATE_TYPES =
            new HashSet<String>(Arrays.asList("once", "multiple"));

    /**
     * A HashSet, so when a trigger has both keys, which one applyConfig picks depends on the set's
     * iteration order.
     */
    public static final Collection<String> TRIGGER_RULE_KEYS = new HashSet<String>(Arrays.asList("contains", "startsWith"));

    public static final Logger LOG = LoggerFactory.getLogger(EventRepository.class);


    /**
     * Codes stored in EventInfo for the rule kind: contains is 1 and startsWith is 2.
     */
    public static Map<String, Integer> RULE_TYPE_CODES = new HashMap<String, Integer>();
    static {
        RULE_TYPE_CODES.put("contains", 1);
        RULE_TYPE_CODES.put("startsWith", 2);
    }

    /**
     * The only accepted labelAs values and their codes; any other value, including a missing one,
     * rejects the event.
     */
    public static Map<String, Integer> LABEL_CODES = new HashMap<String, Integer>();
    static {
        LABEL_CODES.put("formValidationStruggle", 1);
        LABEL_CODES.put("event", 2);
    }

    /**
     * Custom events added dynamically from configuration
     */
    public Map<String, Collection<EventInfo>> eventsByType = createEventMap();
    public final EventDispatcher dispatcher;

    public EventRepository(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * One empty concurrent set per content type, with the map sized to the number of types.
     */
    public static Map<String, Collection<EventInfo>> createEventMap() {
        ConcurrentHashMap<String, Collection<EventInfo>> map = new ConcurrentHashMap<String, Collection<EventInfo>>(CONTENT_TYPES.size());
        for (String type: CONTENT_TYPES) {
            map.put(type, new CopyOnWriteArraySet<EventInfo>());
        }
        
        return map;
    }

    @Override
    public void applyConfig(ConfigNode node) {
        Collection<ConfigNode> list = node.getChildren("custom_events");
        // Without custom_events the current definitions are kept rather than cleared.
        if (list.isEmpty()) {
            return;
        }

        // A fresh map is built before parsing, so definitions from the previous config are dropped
        // even if every new entry is rejected.
        eventsByType = createEventMap();
        for (ConfigNode ev: list) {
            String name = (String) ev.get("name");
            if (TextUtils.isEmpty(name)) {
                LOG.log('s', "Invalid event with no name, discarding");
                continue;
            }

            String type = (String) ev.get("type");
            if (!isContentType(type)) {
                LOG.log('s', "Event type %s is illegal. origin from configuration %s", type, ev);
                continue;
            }

            // A missing fireRate defaults to once; only once and multiple pass the check below.
            String fireRate = ev.getOrDefault("fireRate", "once");
            if (!isValidFireRate(fireRate)) {
                LOG.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate, ev);
                continue;
            }

            String labelAs = (String) ev.get("labelAs");
            if (!LABEL_CODES.containsKey(labelAs)) {
                LOG.log('s', "labelAs type %s is illegal. origin from configuration %s", labelAs, ev);
                continue;
            }

            Collection<ConfigNode> triggerRules = ev.getChildren("triggerRules");
            if (triggerRules.isEmpty()) {
                LOG.log('s', "Event %s is illegal as it has no trigger rules", ev);
                continue;
            }

            // Only the first trigger rule is used; any later rules are ignored.
            ConfigNode trigger = ByteArrayUtils.firstElement(triggerRules);
            if (trigger == null) {
                LOG.log('s', "event %s has to have at least 1 trigger rule", ev);
                continue;
            }

            // pick the first supported rule key present in the trigger
            String ruleType = null;
            for (String supportedRuleType: TRIGGER_RULE_KEYS) {
                if (trigger.has(supportedRuleType)) {
                    ruleType = supportedRuleType;
                    break;
                }
            }

            String trigExpr;
            if (ruleType != null) {
                trigExpr = (String) trigger.get(ruleType);
            } else {
                trigExpr = null;
            }

            // Rejected when the trigger has no supported key or its value is null or empty.
            if (TextUtils.isEmpty(trigExpr)) {
                LOG.log('s', "Trigger %s is invalid due to unsupported rule or value", trigger);
                continue;
            }

            Collection<EventInfo> evInfoList = eventsByType.get(type);
            if (evInfoList == null) {
                LOG.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                continue; // the map is created with an entry for every content type
            }

            // Both code lookups succeed here, because labelAs and ruleType were checked against
            // the same maps' keys above.
            EventInfo event = new EventInfo(name, fireRate, RULE_TYPE_CODES.get(ruleType), trigExpr, LABEL_CODES.get(labelAs));
            LOG.log('d', "Successfully parsed and created event %s", event);

            evInfoList.add(event);
        }
    }

    /**
     * Calls resetCompleted on each definition of each content type; the definitions themselves
     * stay in the map.
     */
    public void clearEvents() {
        LOG.log('d', "Event Repository onAgentStopped");
        if (eventsByType == null) {
            return;
        }

        for (String type: CONTENT_TYPES) {
            Collection<EventInfo> evCollection = eventsByType.get(type);
            if (evCollection == null) {
                continue;
            }

            for (EventInfo evInfo: evCollection) {
                LOG.log('d', "Setting event %s as not completed following clearEvents call", evInfo);
                evInfo.resetCompleted();
            }
        }
    }

    @Override
    public void setSettings(PluginRegistry settings) {
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        // Subscribes to every config type.
        return ConfigNode.ALL_TYPES;
    }

    @Override
    public void start() {
    }

    public final boolean isContentType(String type) {
        return type != null && CONTENT_TYPES.contains(type);
    }

    public final boolean isValidFireRate(String fireRate) {
        return fireRate != null && FIRE_RATE_TYPES.contains(fireRate);
    }

    @Override
    public void stop() {
        clearEvents();
    }
}
