package app.monitor;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import agent.core.VisibilityFlags;
import app.events2.EventAction;

/**
 * The masking rules of a screen (MaskingManager's screen rules; EventInfo's treeNode): a masking
 * level (ConfigParser's modes: 1 none, 2 input, 3 text, 4 all, 5 hidden), the view rules of the
 * configuration (unmask, encrypt, mask, overlapping), the views hidden or unmasked at run time, and
 * the screen's snapshot options. Built by k3.ScreenRulesBuilder, merged by k3.ScreenRulesMerger.
 */
public class ElementGroup {

    public final String name;
    public int level;
    /** Views hidden or unmasked through the API; the latest added is matched first. */
    public final List<ViewAttributes> elements = new CopyOnWriteArrayList<>();
    /** Configuration rules, in the order they are matched. */
    public final List<ViewAttributes> unmaskedViews = new CopyOnWriteArrayList<>();
    public final List<ViewAttributes> encryptedViews = new CopyOnWriteArrayList<>();
    public final List<ViewAttributes> maskedViews = new CopyOnWriteArrayList<>();
    public final List<ViewAttributes> overlappingViews = new CopyOnWriteArrayList<>();
    public boolean excludeOnSwipe;
    public Set<EventAction> excludeSnapshotOnActions = Collections.emptySet();
    public int maskStrategy;
    public boolean resolveOverMasking;
    public double reduceOverMaskingRatio = 0.3;
    public boolean cleanCachedDrawing;
    public boolean avoidDrawingCachedBitmaps;
    public Boolean maskViewPagerOnAnimation;

    public ElementGroup(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** A level outside 1 to 5 (null included) leaves the level as it is. */
    public void setLevel(Integer level) {
        if (MaskingManager.isValidLevel(level)) {
            this.level = level;
        }
    }

    public void addElement(ViewAttributes element) {
        elements.add(element);
    }

    public List<ViewAttributes> getElements() {
        return new ArrayList<>(elements);
    }

    /** Drops the rules that came from the configuration; the run-time ones stay. */
    public void removeRemovable() {
        for (List<ViewAttributes> list : ruleLists()) {
            list.removeIf(rule -> rule.removable);
        }
    }

    public List<List<ViewAttributes>> ruleLists() {
        List<List<ViewAttributes>> lists = new ArrayList<>();
        Collections.addAll(lists, elements, unmaskedViews, encryptedViews, maskedViews, overlappingViews);
        return lists;
    }

    /** The flags of a view: its attributes are collected and matched (resolveFor). */
    public VisibilityFlags resolveForView(View view, String selector, boolean collectResIds) {
        ViewAttributes attributes =
                MaskingManager.buildViewInfo(view, selector, MaskingManager.SCAN_FLAGS, collectResIds, false);
        return resolveFor(attributes, view.getClass());
    }

    /**
     * The flags of the first rule the view matches: run-time rules (latest first), then unmask,
     * encrypt, mask and overlapping rules. Without a match the level decides: from level 2 input
     * fields, from level 3 all text views and from level 4 every view are sensitive.
     */
    public VisibilityFlags resolveFor(ViewAttributes view, Class<?> viewClass) {
        List<ViewAttributes> runtime = getElements();
        for (int i = runtime.size() - 1; i >= 0; i--) {
            if (runtime.get(i).matches(view, viewClass)) {
                return runtime.get(i).flags;
            }
        }
        for (List<ViewAttributes> list : ruleLists().subList(1, 5)) {
            for (ViewAttributes rule : list) {
                if (rule.matches(view, viewClass)) {
                    return rule.flags;
                }
            }
        }
        boolean sensitive = level >= 4
                || level == 3 && viewClass != null && TextView.class.isAssignableFrom(viewClass)
                || level == 2 && viewClass != null && EditText.class.isAssignableFrom(viewClass);
        return sensitive ? VisibilityFlags.newBuilder().setSensitive(true).build()
                : VisibilityFlags.newBuilder().setSensitive(false).build();
    }

    /** resolveOverMasking: sensitive views' visible bounds are collected to undo over-masking. */
    public boolean isResolveOverMasking() {
        return resolveOverMasking;
    }

    /** reduceOverMaskingRatio. */
    public double getReduceOverMaskingRatio() {
        return reduceOverMaskingRatio;
    }

    /** maskViewPagerOnAnimation; unset counts as on. */
    public boolean isMaskViewPagerOnAnimation() {
        return maskViewPagerOnAnimation == null || maskViewPagerOnAnimation;
    }

    /** excludeOnSwipe: swipes on this screen are not recorded. */
    public boolean isExcludeOnSwipe() {
        return excludeOnSwipe;
    }

    /** Whether a rule picks views by accessibility label. */
    public boolean getHasLabel() {
        return hasRuleWith(true);
    }

    /** Whether a rule picks views by their value (text, hint, input type or tooltip). */
    public boolean getHasValue() {
        return hasRuleWith(false);
    }

    public boolean hasRuleWith(boolean label) {
        for (List<ViewAttributes> list : ruleLists()) {
            for (ViewAttributes rule : list) {
                boolean has = label ? rule.accLabel != null
                        : rule.text != null || rule.hint != null || rule.inputType != null || rule.tooltip != null;
                if (has) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A screen with a mask strategy other than 0 gives no click map. */
    public boolean isStrict() {
        return maskStrategy != 0;
    }

    /** Events of a hidden screen (level 5) are reported as restricted. */
    public boolean isRestricted() {
        return level == 5;
    }

    @Override
    public String toString() {
        return "ElementGroup{" + name + ", level=" + level + ", runtime=" + elements + ", unmask=" + unmaskedViews
                + ", encrypt=" + encryptedViews + ", mask=" + maskedViews + ", overlapping=" + overlappingViews + '}';
    }
}
