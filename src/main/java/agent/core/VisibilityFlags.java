package agent.core;

import android.text.TextUtils;

/**
 * Class that can contain flags that determine the visibility state of a view, and whether to use default group if no group is set.
 */
public final class VisibilityFlags {

    /**
     * Everything except unmask and isSensitive is fixed at construction; unmaskView() changes
     * those two later.
     */
    public final String group;
    public final int maskMode;
    public final String selector;
    public final TouchState touchState;
    public final boolean omitAnalytics;
    public final boolean isPassThrough;
    public final boolean sensitiveByDefault;

    public boolean unmask;
    public boolean isSensitive;
    public final String screenName;

    /**
     * @param touchState         the touch state.
     * @param maskMode           the mask mode.
     * @param omitAnalytics      should omit analytics.
     * @param group              the group ID.
     * @param isPassThrough      is pass-through.
     * @param isSensitive        is sensitive.
     * @param sensitiveByDefault if sensitive by default.
     * @param unmask             un mask.
     * @param screenName         the screen name.
     * @param selector           the selector.
     */
    public VisibilityFlags(TouchState touchState, int maskMode, boolean omitAnalytics, String group,
                    boolean isPassThrough, boolean isSensitive, boolean sensitiveByDefault, boolean unmask, String screenName, String selector) {
        this.touchState = touchState;
        this.maskMode = maskMode;
        this.omitAnalytics = omitAnalytics;
        this.group = group;
        this.isPassThrough = isPassThrough;
        this.isSensitive = isSensitive;
        this.sensitiveByDefault = sensitiveByDefault;
        this.unmask = unmask;
        this.screenName = screenName;
        this.selector = selector;
    }

    public static VisibilityFlagsBuilder newBuilder() {
        return new VisibilityFlagsBuilder();
    }

    /**
     * Getter for full mask mode (mask mode 10).
     *
     * @return if passed mask mode is 10
     */
    public final boolean isFullMask() {
        // Mode 10 also satisfies every isMaskModeN check below.
        return maskMode == 10;
    }

    public String getGroup() {
        return group;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * Only touch state and mask mode are compared. Flags that differ in group, sensitivity, unmask
     * or screen name still count as equal.
     */
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof VisibilityFlags) {
            VisibilityFlags flags = (VisibilityFlags) o;
            res = flags.getTouchState() == getTouchState() && flags.maskMode == maskMode;
        }
        return res;
    }

    /** From the two fields that equals compares: touch state and mask mode. */
    @Override
    public int hashCode() {
        return 31 * (touchState != null ? touchState.hashCode() : 0) + maskMode;
    }

    /**
     * Getter for touch state.
     *
     * @return the touch state.
     */
    public TouchState getTouchState() {
        return touchState;
    }

    /**
     * Getter for omit analytics.
     *
     * @return true if analytics are omitted.
     */
    public boolean isOmitAnalytics() {
        return this.omitAnalytics;
    }

    /**
     * Getter for is passThrough.
     *
     * @return true if pass-through.
     */
    public boolean isPassThrough() {
        return this.isPassThrough;
    }


    /**
     * Getter for sensitive.
     *
     * @return true if sensitive.
     */
    public boolean isSensitive() {
        return isSensitive;
    }

    /**
     * @return if passed mask mode is 4 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode4() {
        return maskMode == 4 || isFullMask();
    }

    /**
     * @return if passed mask mode is 3 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode3() {
        return maskMode == 3 || isFullMask();
    }

    /**
     * Getter for sensitive default.
     *
     * @return true if set to sensitive by default.
     */
    public boolean isSensitiveByDefault() {
        return sensitiveByDefault;
    }

    /**
     * @return if passed mask mode is 6 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode6() {
        return maskMode == 6 || isFullMask();
    }

    /**
     * @return if passed mask mode is 7 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode7() {
        return maskMode == 7 || isFullMask();
    }

    /**
     * @return if passed mask mode is 9 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode9() {
        return maskMode == 9 || isFullMask();
    }

    /**
     * @return if passed mask mode is 5 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode5() {
        return maskMode == 5 || isFullMask();
    }

    /**
     * @return if passed mask mode is 8 or if is full mask mode (mask mode 10).
     */
    public boolean isMaskMode8() {
        return maskMode == 8 || isFullMask();
    }

    /**
     * Getter for unmask.
     *
     * @return true if un masked.
     */
    public boolean isUnmask() {
        return unmask;
    }

    /**
     * Sets the properties to un mask the view.
     */
    public void unmaskView() {
        // Sets unmask and clears sensitivity together, as the builder's unmask() does; setting
        // only one of them would leave a contradictory state.
        this.unmask = true;
        this.isSensitive = false;
    }

    /**
     * Getter for group.
     *
     * @return true if has a non empty group.
     */
    public boolean hasGroup() {
        // Both null and the empty string count as having no group.
        return !TextUtils.isEmpty(group);
    }

    @Override
    public String toString() {
        return "VisibilityFlags{" +
                "touchState=" + touchState +
                ", maskMode=" + maskMode +
                ", omitAnalytics=" + omitAnalytics +
                String.format(", group=%s", group) +
                String.format(", selector=%s", selector) +
                ", isSensitive=" + isSensitive +
                ", sensitiveByDefault=" + sensitiveByDefault +
                ", unmask=" + unmask +
                String.format(", screenName=%s", screenName) +
                '}';
    }

    public enum TouchState {
        CENTER,
        NONE,
        DISPLAY;

        @Override
        public String toString() {
            return this.name();
        }
    }

    public static class VisibilityFlagsBuilder {

        /**
         * Defaults give a sensitive view with mask mode 1 and touch state DISPLAY.
         */
        public TouchState touchState = TouchState.DISPLAY;
        public int maskMode = 1;
        public boolean omitAnalytics = false;
        public String group;
        public boolean isPassThrough = false;
        public boolean sensitive = true;
        public boolean unmask = false;
        public boolean sensitiveByDefault = false;
        public String selector;
        public String screenName;

        public VisibilityFlagsBuilder maskAll(){
            // A later setMaskMode call overrides this, so call order decides the final mode.
            maskMode = 10;
            return this;
        }

        public VisibilityFlagsBuilder setMaskMode(int maskMode) {
            this.maskMode = maskMode;
            return this;
        }

        public VisibilityFlagsBuilder setGroup(String group) {
            this.group = group;
            return this;
        }

        public VisibilityFlagsBuilder setSensitive(boolean sensitive) {
            this.sensitive = sensitive;
            return this;
        }

        public VisibilityFlagsBuilder setSensitiveByDefault() {
            this.sensitiveByDefault = true;
            return this;
        }

        public VisibilityFlags build() {
            return new VisibilityFlags(this.touchState, this.maskMode, this.omitAnalytics, this.group, this.isPassThrough, this.sensitive, this.sensitiveByDefault, this.unmask, this.screenName, this.selector);
        }

        public VisibilityFlagsBuilder useDefaultGroup() {
            // Fills in the default only when no group is set. A setGroup call made afterwards
            // still replaces it.
            if (TextUtils.isEmpty(this.group)) {
                this.group = "default-enc";
            }
            return this;
        }

        public VisibilityFlagsBuilder omitAnalytics(){
            this.omitAnalytics = true;
            return this;
        }

        public VisibilityFlagsBuilder markPassThrough() {
            // Clears sensitivity. A later setSensitive(true) turns it back on while pass-through
            // stays set.
            this.sensitive = false;
            this.isPassThrough = true;
            return this;
        }

        public VisibilityFlagsBuilder setTouchState(TouchState touchState){
            this.touchState = touchState;
            return this;
        }

        public VisibilityFlagsBuilder unmask() {
            // Also clears sensitivity. A later setSensitive(true) gives flags that are both
            // unmasked and sensitive.
            this.unmask = true;
            this.sensitive = false;
            return this;
        }

        public VisibilityFlagsBuilder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

    }
}
