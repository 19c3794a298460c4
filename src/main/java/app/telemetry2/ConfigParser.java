package app.telemetry2;

import config.ConfigNode;

/**
 * Reads masking modes from the configuration (minimal form: modes given as numbers).
 */
public class ConfigParser {

    private static final ConfigParser INSTANCE = new ConfigParser();

    public static ConfigParser getInstance() {
        return INSTANCE;
    }

    public int readMode(ConfigNode node, Integer defaultMode) {
        return parseMode(node.getValue("mode"), defaultMode != null ? defaultMode : 0);
    }

    public Object modeName(int mode) {
        return mode;
    }

    public Integer parseMode(String mode, int globalMode) {
        try {
            return Integer.valueOf(mode);
        } catch (NumberFormatException e) {
            return globalMode;
        }
    }
}
