/*
 * Holds the anchor order and the minimum anchor count used when building selectors, kept in one
 * static instance that fromConfig creates and replaces.
 */
package app.snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import config.ConfigNode;

public class SelectorBuilderSettings {
    public final List<String> anchors;
    public final int minimumAnchorsInPath;
    public static SelectorBuilderSettings instance;

    public SelectorBuilderSettings(int minimumAnchorInPath, List<String> anchors) {
        this.minimumAnchorsInPath = minimumAnchorInPath;
        this.anchors = anchors;
    }

    public static synchronized SelectorBuilderSettings fromConfig(ConfigNode metaConfig) {
        // Defaults: a minimum of one anchor, with anchors id, hint, content_description and
        // class_name.
        if (instance == null) {
            instance = new SelectorBuilderSettings(
                    1,
                    Arrays.asList("id", "hint", "content_description", "class_name")
            );
        }

        // With no usable config the current instance is returned, which may be one built by an
        // earlier call rather than the defaults.
        if (metaConfig == null || metaConfig.isEmpty()) {
            return instance;
        }

        ConfigNode selectorConfig = metaConfig.getChild("selector");
        if (selectorConfig == null || selectorConfig.isEmpty()) {
            return instance;
        }

        // The stored value must be an Integer, or the cast throws.
        int minimumAnchorsInPath =
                (Integer) selectorConfig.getValueOrDefault("minimumAnchorsInPath", 1);

        Collection<String> defaultAnchors =
                Arrays.asList("id", "hint", "content_description", "class_name");
        Collection<String> anchorsPriority =
                selectorConfig.getCollectionOrDefault("anchorsPriority", defaultAnchors);

        List<String> anchors = new ArrayList<>();

        // Names are lower-cased and kept in order, duplicates included.
        for (String anchor : anchorsPriority) {
            anchors.add(anchor.toLowerCase());
        }

        // classname is must to add in anchor list
        if (!anchors.contains("class_name")) {
            anchors.add("class_name");
        }

        // Replaces the shared instance, so later calls with empty config return this one.
        instance = new SelectorBuilderSettings(minimumAnchorsInPath, anchors);
        return instance;
    }

    public List<String> getAnchors() {
        return anchors;
    }

    public int getMinimumAnchorsInPath() {
        return minimumAnchorsInPath;
    }

    @Override
    public String toString() {
        return "SelectorBuilderSettings{" +
                "minimumAnchorsInPath=" + minimumAnchorsInPath +
                ", anchors=" + anchors +
                '}';
    }
}
