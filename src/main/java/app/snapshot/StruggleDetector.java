/*
 * Holds one repeated-action configuration per struggle kind and runs struggle detectors over
 * incoming events. parseStruggleConfig merges the "struggles" config node over built-in defaults.
 * applyConfig stores the result and builds a fresh StruggleDetectorSet from it. The constructor
 * does this once with an empty config, so detectorSet exists before any event arrives.
 * processEvent records each eligible event in that set, then executes the first detector for the
 * trigger kind that accepts it.
 */
package app.snapshot;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import agent.core.CurrentApplication;
import app.events.DeadClickAction;
import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.overlay.PluginRegistry;
import config.ConfigNodes;
import config.ConfigNode;
import config.ConfigSource;
import device.DeviceInfoCollector;
import logging.Logger;
import logging.LoggerFactory;

public class StruggleDetector extends BaseEventProcessor implements ConfigSource {
    public static final Logger LOGGER = LoggerFactory.getLogger(StruggleDetector.class);

    /**
     * Replaced together with detectorSet on every applyConfig.
     */
    public Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> struggleConfigs;

    public StruggleDetectorSet detectorSet;

    public StruggleDetector(PluginRegistry pluginRegistry) {
        super(pluginRegistry);
        applyConfig(parseStruggleConfig( ConfigNodes.empty()));
    }

    public static Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> parseStruggleConfig(ConfigNode config) {
        final Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> struggleConfigs = new HashMap<>();
        ConfigNode struggleConfig = config.getChild("struggles");
        if(config.isEmpty()) {
            LOGGER.log('d', "empty struggles configuration");
        }

        Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> defaults = defaultStruggleConfig();
        // Every enum constant needs an entry in defaultStruggleConfig. A kind without one makes
        // parsing throw NullPointerException, and because the constructor parses an empty config,
        // construction fails too.
        for(DeadClickAction.DeadClickKind struggle: DeadClickAction.DeadClickKind.values() ) {
            RepeatedActionConfig defaultActionConfig = defaults.get(struggle);
            if(defaultActionConfig == null) {
                throw new NullPointerException(String.format("No default values for struggle type %s", struggle));
            }
            RepeatedActionConfig actionConfig;
            // A kind absent from the config uses its default object as is. A present kind
            // overrides only the fields it sets; for example, a child with only percent keeps
            // enabled, trigger 3 and 3000 ms from the default.
            if(!struggleConfig.has(struggle.configKey)) {
                actionConfig = defaultActionConfig;
            } else {
                ConfigNode node = struggleConfig.getChild(struggle.configKey);
                actionConfig = new RepeatedActionConfig(
                        node.get("enabled", defaultActionConfig.enabled),
                        node.get("repeatedActionTrigger", defaultActionConfig.repeatedActionTrigger),
                        node.get("triggerTimeframeMs", defaultActionConfig.triggerTimeframeMs),
                        node.get("percent", defaultActionConfig.percent)
                );
            }
            LOGGER.log('d', "adding new struggleType configuration %s = %s", struggle.name(), actionConfig);
            struggleConfigs.put(struggle, actionConfig);
        }
        return struggleConfigs;
    }

    public static Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> defaultStruggleConfig() {
        final Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> struggleConfigs = new HashMap<>();
        // Shared by every kind: 3 repeated actions within 3000 ms. RAGE_CLICK is the only kind
        // with percent 10, and FORM_VALIDATION_ERROR is the only one that starts disabled.
        final int repeatedActionTrigger = 3;
        final int triggerTimeframeMs = 3000;
        struggleConfigs.put(DeadClickAction.DeadClickKind.DEAD_CLICK,
                new RepeatedActionConfig(true, repeatedActionTrigger, triggerTimeframeMs, 0));
        struggleConfigs.put(DeadClickAction.DeadClickKind.TOO_MANY_TILTS,
                new RepeatedActionConfig(true, repeatedActionTrigger, triggerTimeframeMs, 0));
        struggleConfigs.put(DeadClickAction.DeadClickKind.RAGE_CLICK,
                new RepeatedActionConfig(true, repeatedActionTrigger, triggerTimeframeMs, 10));
        struggleConfigs.put(DeadClickAction.DeadClickKind.ZOOM,
                new RepeatedActionConfig(true, repeatedActionTrigger, triggerTimeframeMs, 0));
        struggleConfigs.put(DeadClickAction.DeadClickKind.FORM_VALIDATION_ERROR,
                new RepeatedActionConfig(false, repeatedActionTrigger, triggerTimeframeMs, 0));
        struggleConfigs.put(DeadClickAction.DeadClickKind.BLANK_PAGE,
                new RepeatedActionConfig(true, repeatedActionTrigger, triggerTimeframeMs, 0));
        return struggleConfigs;
    }

    @Override
    public BaseEventProcessor.ProcessResult processEvent(EventTrigger.EventKind triggerMethod, EventInfo eventInfo, ViewSegmentTracker processContext) {
        // Events that already carry a struggle are not evaluated again.
        if(eventInfo.getStruggle() != null) {
            LOGGER.log('d', "Struggle already set for eventInfo %s. ignoring", eventInfo);
            return ProcessResult.Processed;
        }
        LOGGER.log('d', "triggerMethod %s", triggerMethod);
        // Debug triggers are neither recorded nor checked.
        if(EventTrigger.EventKind.Debug == triggerMethod) {
            return ProcessResult.Processed;
        }
        // Recording happens before any detector is consulted, and whether or not one accepts the
        // event.
        this.detectorSet.recordEvent(eventInfo, triggerMethod);
        Collection<StruggleDetectorSet.Detector> executors = detectorSet.getDetectors(triggerMethod);
        if(executors != null && !executors.isEmpty()) {
            // Detector order decides the outcome, since only the first accepting detector
            // executes.
            for(StruggleDetectorSet.Detector detector : executors) {
                if(detector.accepts(eventInfo)) {
                    LOGGER.log('d', "task accept %s", triggerMethod);
                    detector.execute(eventInfo);
                    break;
                }
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * A new StruggleDetectorSet replaces the old one, so each configuration update discards what the
     * previous instance recorded. Display metrics are read on each supplier call.
     */
    public final void applyConfig(Map<DeadClickAction.DeadClickKind, RepeatedActionConfig> config) {
        this.struggleConfigs = config;
        this.detectorSet = new StruggleDetectorSet(this.struggleConfigs,
                () -> {
                    return DeviceInfoCollector.getDisplayMetrics(CurrentApplication.getCurrentApplication());
                });

    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.STRUGGLE_FEATURE_IDS;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        applyConfig(parseStruggleConfig(config));
    }
}
