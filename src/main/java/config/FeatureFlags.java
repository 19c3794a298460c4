package config;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import app.monitor.CaptureFeature;

/**
 * Which capture features run in this session. A feature's configuration value decides it: true or
 * false as given, a number as the percentage of sessions that run it. Without a boolean or number
 * the feature's own weight is that percentage (0 never, 100 always).
 */
public class FeatureFlags implements ConfigSource {

    public volatile Set<CaptureFeature> enabled;

    public FeatureFlags() {
        applyConfig(ConfigNodes.empty());
    }

    public boolean isEnabled(CaptureFeature feature) {
        return enabled.contains(feature);
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.ALL_TYPES;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        Set<CaptureFeature> features = EnumSet.noneOf(CaptureFeature.class);
        for (CaptureFeature feature : CaptureFeature.allFeatures()) {
            Object value = config.getRaw(feature.name());
            boolean on;
            if (value instanceof Boolean) {
                on = (Boolean) value;
            } else {
                int weight = value instanceof Number ? ((Number) value).intValue() : feature.featureWeight;
                on = weight >= SessionConfigManager.randomPercent();
            }
            if (on) {
                features.add(feature);
            }
        }
        enabled = features;
    }
}
