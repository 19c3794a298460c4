package k3;

import java.util.EnumSet;
import java.util.List;

import app.events2.EventAction;
import app.monitor.ElementGroup;
import app.monitor.MaskingManager;

/**
 * Merges screen rules from the general to the specific (default, global, activity, fragments,
 * screen) into a new ElementGroup: each merged screen adds its rules, a valid level (1 to 5)
 * replaces the level, switches that are on stay on, and a set option replaces the earlier one.
 * Null screens are skipped.
 */
public class ScreenRulesMerger {

    public final ElementGroup base;
    public final ScreenRulesBuilder merged;

    public ScreenRulesMerger(ElementGroup base) {
        this.base = base;
        this.merged = new ScreenRulesBuilder(base.name);
        this.merged.level = base.level;
        merge(base);
    }

    public ScreenRulesMerger merge(ElementGroup other) {
        if (other == null) {
            return this;
        }
        if (other != base && MaskingManager.isValidLevel(other.level)) {
            merged.level = other.level;
        }
        ElementGroup rules = merged.rules;
        merged.hiddenViews(other.getElements())
                .unmaskedViews(other.unmaskedViews)
                .encryptedViews(other.encryptedViews)
                .maskedViews(other.maskedViews)
                .overlappingViews(other.overlappingViews);
        rules.excludeOnSwipe |= other.excludeOnSwipe;
        if (!other.excludeSnapshotOnActions.isEmpty()) {
            EnumSet<EventAction> actions = EnumSet.noneOf(EventAction.class);
            actions.addAll(rules.excludeSnapshotOnActions);
            actions.addAll(other.excludeSnapshotOnActions);
            rules.excludeSnapshotOnActions = actions;
        }
        if (other.maskStrategy != 0) {
            rules.maskStrategy = other.maskStrategy;
        }
        rules.resolveOverMasking |= other.resolveOverMasking;
        rules.reduceOverMaskingRatio = other.reduceOverMaskingRatio;
        rules.cleanCachedDrawing |= other.cleanCachedDrawing;
        rules.avoidDrawingCachedBitmaps |= other.avoidDrawingCachedBitmaps;
        if (other.maskViewPagerOnAnimation != null) {
            rules.maskViewPagerOnAnimation = other.maskViewPagerOnAnimation;
        }
        return this;
    }

    public ScreenRulesMerger mergeAll(List<ElementGroup> others) {
        if (others != null) {
            for (ElementGroup other : others) {
                merge(other);
            }
        }
        return this;
    }

    public ElementGroup build() {
        return merged.build();
    }
}
