/*
 * Converts the configuration's device map into a DeviceFilter, turning every rule's value into a
 * list of strings.
 */
package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a DeviceFilter from the configuration's "device" map; a value is one value or a list.
 */
public class DeviceFilterBuilder {

    public DeviceFilter build(Map<String, Object> deviceMap) {
        Map<String, Collection<String>> rules = new HashMap<>();
        for (Map.Entry<String, Object> entry : deviceMap.entrySet()) {
            Collection<String> values = new ArrayList<>();
            // For example, {"model": ["A","B"], "os": 12} gives model to ["A","B"] and os to
            // ["12"]; a null value gives an empty list, which DeviceFilter.matches can never
            // satisfy.
            if (entry.getValue() instanceof Collection) {
                for (Object value : (Collection<?>) entry.getValue()) {
                    values.add(String.valueOf(value));
                }
            } else if (entry.getValue() != null) {
                values.add(String.valueOf(entry.getValue()));
            }
            rules.put(entry.getKey(), values);
        }
        return new DeviceFilter(rules);
    }
}
