/*
 * Holds the properties of one view, or of one masking rule, and decides whether a view matches a
 * rule. matches checks each property the rule sets against the view's and fails on the first
 * mismatch. A rule that sets no property matches nothing. Unset means -1 for id and null or empty
 * for strings and collections. clear resets a scanning instance so it can describe the next view,
 * and toString prints only the properties that are set.
 */
package app.monitor;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import agent.core.VisibilityFlags;

/**
 * What is known of a view, or what a masking rule asks of one. As a rule (config entry or runtime
 * hide/unmask call) it carries the flags a matching view gets; as a view description (built while
 * scanning) it is matched against the rules of an ElementGroup.
 */
public class ViewAttributes {

    /**
     * -1 means no id, so matches ignores it and toString leaves it out.
     */
    public int id = -1;
    public String idName;
    public CharSequence accLabel;
    public String selector;
    public Collection<String> path;
    /**
     * Named properties. As a rule, every one of them must be among the view's, and extra entries
     * on the view do not prevent a match.
     */
    public Set<String> rules = new HashSet<>();
    public String className;
    public Object tag;
    public SparseArray<Object> flagTags;
    public String text;
    public String hint;
    public String inputType;
    public String tooltip;
    public Integer viewHash;
    public Object viewType;
    /**
     * The flags a view matching this rule gets; ElementGroup.resolveFor returns them as they are.
     */
    public VisibilityFlags flags;
    /** Rules from the configuration; removeRemovable drops them before a new configuration is read. */
    public boolean removable;

    public ViewAttributes() {
    }

    public ViewAttributes(int id, String idName, CharSequence accLabel, String selector, Collection<String> path,
                          Set<String> rules, String className, Object tag, SparseArray<Object> flagTags,
                          String text, String hint, String inputType, String tooltip, Integer viewHash,
                          VisibilityFlags flags, boolean removable) {
        this.id = id;
        this.idName = idName;
        this.accLabel = accLabel;
        this.selector = selector;
        this.path = path;
        // A null set becomes an empty one, so matches, setFlag and clear can use rules without a
        // null check.
        this.rules = rules == null ? new HashSet<String>() : rules;
        this.className = className;
        this.tag = tag;
        this.flagTags = flagTags;
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
        this.tooltip = tooltip;
        this.viewHash = viewHash;
        this.flags = flags;
        this.removable = removable;
    }

    public VisibilityFlags getFlags() {
        return flags;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setHashCode(int hash) {
        this.viewHash = hash;
    }

    public void setContentDescription(CharSequence contentDescription) {
        this.accLabel = contentDescription;
    }

    public void setStableId(int id) {
        this.id = id;
    }

    public void setViewType(Object viewType) {
        this.viewType = viewType;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Adds a named property of the view ("hasBackgroundBitmapDrawable"). */
    public void setFlag(String flag) {
        rules.add(flag);
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /** Forgets the view described, so the instance can describe the next one. */
    public void clear() {
        // Only the view properties are reset. flags and removable keep their values, and the rules
        // set is emptied in place rather than replaced.
        id = -1;
        idName = null;
        accLabel = null;
        selector = null;
        path = null;
        rules.clear();
        className = null;
        tag = null;
        flagTags = null;
        text = null;
        hint = null;
        inputType = null;
        tooltip = null;
        viewHash = null;
        viewType = null;
    }

    /**
     * Whether the view described by {@code view} (of class {@code viewClass}) is one this rule asks
     * for: every property the rule gives must be the view's. A class name also matches a
     * superclass, so "EditText" covers its subclasses.
     */
    public boolean matches(ViewAttributes view, Class<?> viewClass) {
        // Becomes true once some property was compared, so a rule with nothing set returns false
        // instead of matching every view.
        boolean any = false;
        if (viewHash != null) {
            if (!viewHash.equals(view.viewHash)) {
                return false;
            }
            any = true;
        }
        if (id != -1) {
            if (id != view.id) {
                return false;
            }
            any = true;
        }
        if (!TextUtils.isEmpty(accLabel)) {
            // Labels are compared as strings, so a styled CharSequence matches plain text with the
            // same characters. A rule label fails against a view without one.
            if (view.accLabel == null || !TextUtils.equals(accLabel.toString(), view.accLabel.toString())) {
                return false;
            }
            any = true;
        }
        if (!TextUtils.isEmpty(selector)) {
            if (!selector.equals(view.selector)) {
                return false;
            }
            any = true;
        }
        if (path != null && !path.isEmpty()) {
            // Both are copied into lists, so order counts and collection type does not: a rule
            // path [a, b] matches a view path [a, b] but not [b, a].
            if (view.path == null || !new ArrayList<>(path).equals(new ArrayList<>(view.path))) {
                return false;
            }
            any = true;
        }
        if (!rules.isEmpty()) {
            if (!view.rules.containsAll(rules)) {
                return false;
            }
            any = true;
        }
        if (!TextUtils.isEmpty(className)) {
            // Example: for rule "TextView" and view class EditText, the class names are walked
            // from EditText upward, and its superclass TextView matches.
            if (!isClass(className, view.className, viewClass)) {
                return false;
            }
            any = true;
        }
        if (tag != null) {
            // Tags are compared by their string forms, so an Integer 5 matches a String "5".
            if (view.tag == null || !String.valueOf(tag).equals(String.valueOf(view.tag))) {
                return false;
            }
            any = true;
        }
        // The two arrays are index-aligned (text, hint, input type, tooltip). An empty rule value
        // is skipped just like null.
        String[] mine = {text, hint, inputType, tooltip};
        String[] theirs = {view.text, view.hint, view.inputType, view.tooltip};
        for (int i = 0; i < mine.length; i++) {
            if (!TextUtils.isEmpty(mine[i])) {
                if (!mine[i].equals(theirs[i])) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * True when name equals the recorded class name, or the simple or full name of viewClass or of
     * any of its superclasses. With a null viewClass, only the recorded name is checked.
     */
    public static boolean isClass(String name, String viewClassName, Class<?> viewClass) {
        if (name.equals(viewClassName)) {
            return true;
        }
        for (Class<?> c = viewClass; c != null; c = c.getSuperclass()) {
            if (name.equals(c.getSimpleName()) || name.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        // An id of -1 and an empty rules set become null so they are skipped. flags is always
        // printed; flagTags and viewType never are.
        Object[] values = {id == -1 ? null : id, idName, accLabel, selector, path, rules.isEmpty() ? null : rules,
                className, tag, text, hint, inputType, tooltip, viewHash};
        String[] names = {"id", "idName", "accLabel", "selector", "path", "rules", "className", "tag", "text",
                "hint", "inputType", "tooltip", "viewHash"};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                parts.add(names[i] + "=" + values[i]);
            }
        }
        return "ViewAttributes{" + TextUtils.join(", ", parts) + ", flags=" + flags + '}';
    }
}
