/*
 * Finds the enum constant whose name matches a string case-insensitively, logging and returning
 * null when no constant matches.
 */
package app.telemetry2;

import logging.Logger;
import logging.LoggerFactory;

public class EnumUtils {

    public static final Logger log = LoggerFactory.getLogger(EnumUtils.class);

    //we need compare with ignore case
    public static <V extends Enum> V valueOfIgnoreCase(Class<V> clazz, String value) {
        for (V v : clazz.getEnumConstants()) {
            if (v.name().compareToIgnoreCase(value) == 0) {
                return v;
            }
        }
        // Reached only after every constant has been compared, so callers must handle the null
        // result.
        log.log('d', "wrong value for enum creation! enum class : %s, value : %s", clazz, value);
        return null;
    }

}
