package app.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.telemetry.DeviceInfo;

/**
 * Reads the configuration's device section (field name to accepted values) into rules that a
 * device matches when every rule, but the excluded fields, holds its value.
 */
public class DeviceRuleParser {

    public interface DeviceRules {
        boolean matches(DeviceInfo device, Collection<String> excludedFields);
    }

    @SuppressWarnings("unchecked")
    public DeviceRules parse(Object deviceSection) {
        DeviceFilter filter = new DeviceFilterBuilder().build((Map<String, Object>) deviceSection);
        return (device, excludedFields) -> {
            Set<String> fields = new HashSet<>(filter.rules.keySet());
            fields.removeAll(excludedFields);
            return fields.isEmpty() || filter.matches(device, fields);
        };
    }
}
