package app.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import agent.core.KeyValueSink;
import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.monitor2.ScreenTracker;
import app.overlay.PluginRegistry;
import app.telemetry.TypedEvent;
import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Process custom event.
 * Discards the event when custom events are disabled or the event is excluded by configuration,
 * and sanitizes its parameters:
 * <ul>
 *  <li>NULL values are discarded</li>
 *  <li>NULL entries in collections are discarded</li>
 *  <li>Values of types outside java.* are converted to their string form, or discarded when that fails</li>
 * </ul>
 */
public class CustomEventProcessor extends BaseEventProcessor implements ConfigSource {

  public static final Logger log = LoggerFactory.getLogger(CustomEventProcessor.class);
  /**
   * This is a sentinel distinct from null. Null means the value was absent, while this means it
   * could not be converted. It is compared by identity only.
   */
  public static final Object INVALID_VALUE = new Object();
  public final KeyValueSink eventLogger;
  public final ScreenTracker screenTracker;
  /**
   * applyConfig replaces this set as a whole and never mutates it.
   */
  public Collection<String> blacklistedEvents;
  public boolean customEventsEnabled = true;

  public CustomEventProcessor(PluginRegistry registry, KeyValueSink eventLogger) {
    this.eventLogger = eventLogger;
    blacklistedEvents = Collections.emptySet();
    screenTracker = (ScreenTracker) registry.getPlugin(28);
  }

  @Override
  public ProcessResult processEvent(EventTrigger.EventKind eventKind, EventInfo evt, ViewSegmentTracker crashSegmentsTracker) {
    String eventName = evt.getCustomEventName();
    log.log('d', "On User Custom event : name : %s", eventName);

    if (!customEventsEnabled) {
      log.log('d', "Custom events have been disabled by the server");
      return ProcessResult.Discard;
    }

    // Matching uses exact, case-sensitive name equality.
    if (blacklistedEvents.contains(eventName)) {
      log.log('w', "Discarding event %s as it is black listed by configuration", eventName);
      return ProcessResult.Discard;
    }

    Map<String, Object> extraMap = evt.getExtras();
    if (extraMap != null) {
      // Only the local reference is replaced. The sanitized copy goes into the TypedEvent built
      // below.
      extraMap = convertMap(extraMap);
    }

    Map<String, Object> params = evt.getMetadata();
    if (params != null) {
      // The screen name is put into the event's own map before conversion. A null primary name is
      // therefore dropped and logged like any other null value.
      if (evt.getCustomSource() == 2) {
        params.put("screen", screenTracker.getScreenNamesState().getPrimaryName());
      }
      params = convertMap(params);
    }

    evt.setCapture(new TypedEvent(evt.getCustomEventName(), evt.getCustomSource(), params, extraMap));
    return ProcessResult.Processed;
  }

  /**
   * Converts nested objects into supported entries.
   *
   * @param rootKey name of the collection, it is used for error reporting.
   * @param param   nested object to convert.
   * @return null if the parameter is null, {@code INVALID_VALUE} if it cannot be converted,
   * the converted object otherwise.
   */
  public final Object convertValue(String rootKey, Object param) {
    if (param == null) {
      return null;
    }
    // Collections and maps are rebuilt recursively, so nested values get the same sanitizing.
    if (param instanceof Collection) {
      return convertCollection(rootKey, (Collection) param);
    } else if (param instanceof Map) {
      return convertMap((Map) param);
    }

    if (isSupportedType(param)) {
      return param;
    }
    // Types outside java.* fall back to their toString text. The result is INVALID_VALUE when
    // toString throws or returns null.
    Object value = valueToString(param);
    return value != null ? value : INVALID_VALUE;
  }

  public final Collection<Object> convertCollection(String rootKey, Collection param) {
    // The result is always a new ArrayList, so sets come back as lists in their iteration order.
    Collection newColl = new ArrayList();
    int position = 0;
    for (Object obj : param) {
      Object convertedResult = convertValue(rootKey, obj);
      if (convertedResult == null) {
        // position counts every element, whether kept or dropped. A null at index 2 of rootKey
        // "tags" is logged as CustomEvent_Collection_tags_2.
        String keyName = String.format(Locale.US, "CustomEvent_Collection_%s_%d", rootKey, position);
        String description = String.format(Locale.US, "Error value on key: %s position %d is NULL! Discarding the entry", rootKey, position);
        eventLogger.put(keyName, description);
      } else if (convertedResult != INVALID_VALUE) {
        newColl.add(convertedResult);
      } else {
        String keyName = String.format(Locale.US, "CustomEvent_Collection_%s_%d", rootKey, position);
        String description = String.format(Locale.US, "Error parsing CustomEvents value on key: %s position %d, discarding entry", rootKey, position);
        eventLogger.put(keyName, description);
      }
      position++;
    }
    return newColl;
  }

  public final Map<String, Object> convertMap(Map<String, Object> param) {
    // Entries whose value converts to null or INVALID_VALUE are left out and logged under
    // CustomEvent_Dictionary_ plus the key.
    Map<String, Object> newMap = new HashMap<>();
    for (Map.Entry<String, Object> entry : param.entrySet()) {
      String entryKey = entry.getKey();
      Object convertedResult = convertValue(entryKey, entry.getValue());
      if (convertedResult == null) {
        String keyName = "CustomEvent_Dictionary_" + entryKey;
        String description = String.format(Locale.US, "Error value on key: %s is NULL! Discarding the entry", entryKey);
        eventLogger.put(keyName, description);
      } else if (convertedResult != INVALID_VALUE) {
        newMap.put(entry.getKey(), convertedResult);
      } else {
        String keyName = "CustomEvent_Dictionary_" + entryKey;
        String description = String.format(Locale.US, "Error parsing CustomEvents value on key: %s, discarding entry", entryKey);
        eventLogger.put(keyName, description);
      }
    }
    return newMap;
  }

  /**
   * Checks if the param type is supported as an event parameter.
   *
   * @param param object to check the type, if param is a class from the non java.* package the
   *              class is not allowed.
   * @return true when the class type is allowed, false otherwise or when the check fails.
   */
  public final boolean isSupportedType(Object param) {
    try {
      // Any java.* type passes unchanged. If the package lookup throws, the catch is reached and
      // the value counts as unsupported.
      if (param instanceof Boolean ||
      param instanceof Byte ||
      param instanceof Character ||
      param instanceof Double ||
      param instanceof Float ||
      param instanceof Integer ||
      param instanceof Long ||
      param instanceof Short ||
      param instanceof String ||
      param.getClass().getPackage().getName().startsWith("java.")) {
        return true;
      }
    } catch (Exception e) {
    }
    log.log('e', "Class %s is a custom unsupported class as event parameters", param.getClass().getSimpleName());
    return false;
  }

  /**
   * Tries to convert the object to a String
   *
   * @param param object to convert
   * @return converted string or null if the conversion fails
   */
  public final String valueToString(Object param) {
    String value = null;
    try {
      value = param.toString();
    } catch (Exception e) {
      log.logException('e', "Exception when attempting toString a param object", e);
    }
    return value;
  }

  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.SUPPORTED_CUSTOM;
  }

  @Override
  public void applyConfig(ConfigNode newValue) {
    // A missing key turns custom events back on, and each config fully replaces the previous
    // state.
    customEventsEnabled = newValue.getValue("customEventsEnabled", true);
    ConfigNode events = newValue.getChild("events");
    // Each exclude entry is expected to be a map. Entries without an eventName are skipped.
    Collection maps = events.getCollection("exclude", Collections.emptySet());
    Collection<String> eventNames = new HashSet<>();
    for (Object obj : maps) {
      Map map = (Map) obj;
      String value = (String) map.get("eventName");
      if (value != null) {
        eventNames.add(value);
      }
    }
    // Either branch replaces the set, so an empty exclude list clears earlier exclusions.
    if (!eventNames.isEmpty()) {
      blacklistedEvents = eventNames;
    } else {
      blacklistedEvents = Collections.emptySet();
    }
  }
}
