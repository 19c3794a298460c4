package view.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by class: a lookup finds the value of the class or of its nearest superclass.
 */
public class ClassKeyedMap<V> {

    public final Map<Class<?>, V> values = new HashMap<>();

    public void put(Class<?> type, V value) {
        values.put(type, value);
    }

    public V get(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            V value = values.get(c);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
