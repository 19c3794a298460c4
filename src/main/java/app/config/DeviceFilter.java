package app.config;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.telemetry.DeviceInfo;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Device rules from the configuration: per device field, the values that match.
 */
public class DeviceFilter {

    public static final Logger LOG = LoggerFactory.getLogger(DeviceFilter.class);

    public final Map<String, Collection<String>> rules;

    public DeviceFilter(Map<String, Collection<String>> rules) {
        this.rules = rules;
    }

    /**
     * True when at least one rule among the given fields applies and every such rule holds the
     * device's value of that field (compared as text, ignoring case).
     */
    public boolean matches(DeviceInfo device, Set<String> fields) {
        boolean any = false;
        for (Map.Entry<String, Collection<String>> rule : rules.entrySet()) {
            if (!fields.contains(rule.getKey())) {
                continue;
            }
            any = true;
            String value = valueOf(device, rule.getKey());
            boolean held = false;
            for (String allowed : rule.getValue()) {
                held |= value != null && value.equalsIgnoreCase(allowed);
            }
            if (!held) {
                return false;
            }
        }
        return any;
    }

    /** The device's public field of that name as text, or null. */
    public static String valueOf(DeviceInfo device, String field) {
        try {
            Object value = DeviceInfo.class.getField(field).get(device);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException e) {
            LOG.logException('w', "Device field %s not found", e, field);
            return null;
        }
    }
}
