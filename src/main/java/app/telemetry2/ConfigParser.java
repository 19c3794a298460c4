package app.telemetry2;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import app.events2.EventAction;
import config.ConfigNode;
import config.MapConfigNode;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Reads configuration values: JSON text into nodes, masking modes between names and levels, event
 * action lists and loose booleans and numbers.
 */
public class ConfigParser {

    public static final Logger log = LoggerFactory.getLogger(ConfigParser.class);

    /**
     * Masking mode names by level, 1 to 5; a higher level masks more. Level 5 records no touches or
     * content of a screen.
     */
    public static final String[] MODE_NAMES = {null, "none", "input", "text", "all", "hidden"};

    public static final ConfigParser INSTANCE = new ConfigParser();

    public static ConfigParser getInstance() {
        return INSTANCE;
    }

    /** A local configuration file, as version 2. */
    public ConfigNode parse(String json) throws JSONException {
        return new MapConfigNode(JsonUtils.toMap(json), 2, this);
    }

    /**
     * A mode given as a name (any case) or as a level number; null, "null", unknown names and
     * levels outside 1 to 5 give the global mode.
     */
    public Integer parseMode(String mode, int globalMode) {
        if (mode == null) {
            return globalMode;
        }
        String name = mode.trim().toLowerCase(Locale.US);
        for (int level = 1; level < MODE_NAMES.length; level++) {
            if (MODE_NAMES[level].equals(name)) {
                return level;
            }
        }
        try {
            int level = Integer.parseInt(name);
            if (level >= 1 && level < MODE_NAMES.length) {
                return level;
            }
        } catch (NumberFormatException e) {
            log.log('d', "mode %s is no level number, global mode %d is used: %s", mode, globalMode, e.getMessage());
        }
        return globalMode;
    }

    /** The name of a level, or the level itself when it has none. */
    public Object modeName(int level) {
        return level >= 1 && level < MODE_NAMES.length ? MODE_NAMES[level] : level;
    }

    /** The "mode" of a sensitive-data section, or the default when absent or unknown. */
    public Integer parseDefaultMode(ConfigNode section, Integer defaultMode) {
        Object mode = section.getRaw("mode");
        if (mode == null) {
            return defaultMode;
        }
        Integer level = parseMode(String.valueOf(mode), -1);
        return level == -1 ? defaultMode : level;
    }

    public int readMode(ConfigNode section, Integer defaultMode) {
        return parseDefaultMode(section, defaultMode);
    }

    /** A mask strategy number; anything else is strategy 0. */
    public int parseMaskStrategy(String strategy) {
        try {
            return Integer.parseInt(strategy.trim());
        } catch (RuntimeException e) {
            log.log('d', "mask strategy %s is no number, strategy 0 is used: %s", strategy, e.getMessage());
            return 0;
        }
    }

    /** Actions listed by label ("Long Press") or name ("LongPress"), any case; unknown ones are skipped. */
    public Set<EventAction> parseEventActions(Object actions) {
        if (!(actions instanceof Collection)) {
            return null;
        }
        Set<EventAction> result = EnumSet.noneOf(EventAction.class);
        for (Object item : (Collection<?>) actions) {
            EventAction action = parseAction(String.valueOf(item));
            if (action != null) {
                result.add(action);
            }
        }
        return result;
    }

    public Collection<EventAction> parseActions(Collection<?> actions) {
        Set<EventAction> parsed = parseEventActions(actions);
        return parsed == null ? Collections.<EventAction>emptyList() : new ArrayList<>(parsed);
    }

    public final EventAction parseAction(String text) {
        for (EventAction action : EventAction.values()) {
            if (action.name().equalsIgnoreCase(text) || action.label.equalsIgnoreCase(text)) {
                return action;
            }
        }
        return null;
    }

    /** true for Boolean.TRUE or the text "true" (any case); false otherwise. */
    public boolean parseBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    public double parseDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? defaultValue : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            log.log('d', "value %s is no number, default %s is used: %s", value, defaultValue, e.getMessage());
            return defaultValue;
        }
    }
}
