/*
 * Enumerates event kinds, each with a numeric id from 0 to 11 and a wire name, and indexes them
 * both ways in maps built once at class load.
 */
package app.events2;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
    userEvent(0, "userEvent"),
    crashReport(1, "crashReport"),
    custom(2, "custom"),
    configuration(3, "configuration"),
    rawCapture(4, "rawCapture"),
    domEvent(5, "domEvent"),
    deviceStats(6, "deviceStats"),
    batchEvent(7, "batchEvent"),
    clickMap(8, "clickMap"),
    thirdPartyEvent(9, "thirdPartyEvent"),
    debug(10, "debug"),
    survey(11, "survey");

    /**
     * Used as the fallback type; it is userEvent.
     */
    public static final EventType DEFAULT = userEvent;

    public static Map<Integer, EventType> BY_ID = new HashMap<Integer, EventType>();
    public static Map<String, EventType> BY_NAME = new HashMap<String, EventType>();

    public int id;
    public String name;

    static {
        for (EventType type : values()) {
            BY_ID.put(type.id, type);
            BY_NAME.put(type.name, type);
        }
    }

    EventType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null for any id without a constant, such as 12 or -1, so callers must check the
     * result.
     */
    public static EventType fromId(int id) {
        return BY_ID.get(id);
    }

    /**
     * A fresh array on every call, in id order from userEvent to survey, so callers may modify it.
     */
    public static EventType[] allTypes() {
        return new EventType[] {
                userEvent,
                crashReport,
                custom,
                configuration,
                rawCapture,
                domEvent,
                deviceStats,
                batchEvent,
                clickMap,
                thirdPartyEvent,
                debug,
                survey
        };
    }
}
