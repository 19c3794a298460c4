package accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

/**
 * Static wrappers that pass their arguments straight to the AccessibilityRecord setters.
 */
public class AccessibilityRecords {
    /**
     * Sets the maximum scroll position of the source along the x axis.
     */
    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        // The value is stored unchecked. No range is enforced here.
        record.setMaxScrollX(maxScrollX);
    }

    /**
     * Sets the maximum scroll position of the source along the y axis.
     */
    public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }

    /**
     * Set the source. This is a virtual descendant of the View hosting the
     * AccessibilityNodeProvider.
     */
    public static void setRecordSource(AccessibilityRecord record,
                                       View root, int virtualDescendantId) {
        // The source becomes the virtual descendant of root with the given id, not root itself.
        record.setSource(root, virtualDescendantId);
    }
}
