/*
 * Collects the masking rules of one screen into a single ElementGroup, which is created with the
 * given name and level 0 and then changed in place. Each method writes to that same group and
 * returns the builder, so calls can be chained. build copies level into the group and returns the
 * same instance, so any later builder call still changes the group build returned.
 */
package k3;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import app.events2.EventAction;
import app.monitor.ElementGroup;
import app.monitor.ViewAttributes;

/**
 * Builds the masking rules of one screen (MaskingManager). A null collection adds nothing.
 */
public class ScreenRulesBuilder {

    /**
     * The group that every method writes into; build hands out this instance itself, not a copy.
     */
    public final ElementGroup rules;
    /**
     * Reaches rules.level only when build runs, so it must be set before build; it defaults to 0,
     * the same level the constructor gives the group.
     */
    public int level;

    public ScreenRulesBuilder(String name) {
        this.rules = new ElementGroup(name, 0);
    }

    public ScreenRulesBuilder overlappingViews(Collection<ViewAttributes> views) {
        return add(rules.overlappingViews, views);
    }

    public ScreenRulesBuilder unmaskedViews(Collection<ViewAttributes> views) {
        return add(rules.unmaskedViews, views);
    }

    public ScreenRulesBuilder maskedViews(Collection<ViewAttributes> views) {
        return add(rules.maskedViews, views);
    }

    public ScreenRulesBuilder encryptedViews(Collection<ViewAttributes> views) {
        return add(rules.encryptedViews, views);
    }

    /**
     * Hidden views are kept in the group's elements collection, not in a list with their own name.
     */
    public ScreenRulesBuilder hiddenViews(Collection<ViewAttributes> views) {
        return add(rules.elements, views);
    }

    /**
     * Appends views to list, which is one of the group's own collections. Whether duplicates are
     * kept depends on that collection's type. A null views leaves list unchanged, and the builder
     * is returned either way.
     */
    public ScreenRulesBuilder add(Collection<ViewAttributes> list, Collection<ViewAttributes> views) {
        if (views != null) {
            list.addAll(views);
        }
        return this;
    }

    public ScreenRulesBuilder excludeOnSwipe(boolean excludeOnSwipe) {
        rules.excludeOnSwipe = excludeOnSwipe;
        return this;
    }

    public ScreenRulesBuilder excludeSnapshotOnActions(Set<EventAction> actions) {
        // A null set becomes an immutable empty set, so readers such as ScreenRulesMerger can call
        // isEmpty on it without a null check.
        rules.excludeSnapshotOnActions = actions == null ? Collections.<EventAction>emptySet() : actions;
        return this;
    }

    public ScreenRulesBuilder maskStrategy(int maskStrategy) {
        rules.maskStrategy = maskStrategy;
        return this;
    }

    public ScreenRulesBuilder resolveOverMasking(boolean resolveOverMasking) {
        rules.resolveOverMasking = resolveOverMasking;
        return this;
    }

    public ScreenRulesBuilder reduceOverMaskingRatio(double ratio) {
        rules.reduceOverMaskingRatio = ratio;
        return this;
    }

    public ScreenRulesBuilder cleanCachedDrawing(boolean clean) {
        rules.cleanCachedDrawing = clean;
        return this;
    }

    public ScreenRulesBuilder avoidDrawingCachedBitmaps(boolean avoid) {
        rules.avoidDrawingCachedBitmaps = avoid;
        return this;
    }

    /**
     * A Boolean, so null means "not set"; ScreenRulesMerger copies this value only when it is
     * non-null.
     */
    public ScreenRulesBuilder maskViewPagerOnAnimation(Boolean mask) {
        rules.maskViewPagerOnAnimation = mask;
        return this;
    }

    public ElementGroup build() {
        rules.level = level;
        return rules;
    }
}
