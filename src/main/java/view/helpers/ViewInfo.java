/*
 * Snapshot of a view's identity, texts, bounds and state flags, assembled through ViewInfoBuilder.
 * build can mask identifying strings of sensitive or focusable views. It also derives resolvedText
 * when none was given and converts char sequences to strings before calling the constructor. Most
 * fields are final; text, contentDescription and cipherId stay assignable after construction.
 */
package view.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.EditText;

public class ViewInfo {
    public final Class<?> viewClass;
    public final String id;
    public final int viewHash;
    public final String hint;
    public final String tag;
    public final String selector;
    public final boolean isPassword;
    public final boolean isSensitive;
    public final boolean isFocusable;
    public final boolean isScrollable;
    public final boolean isSelected;
    public final boolean isCheckable;
    public final String resolvedText;
    public final Rect bounds;
    public final String viewId;
    public final float alpha;
    public final boolean isShown;
    public final String resourceEntry;
    public final String resourceName;
    public final int siblingCount;
    public final int inputType;
    public final Context context;
    public final Resources resources;

    public final int childIndex;

    /**
     * Not final, unlike the fields above, so they can be replaced after construction.
     */
    public String contentDescription;
    public String text;
    /** Id of the cipher the view's texts are encrypted with when it is sensitive. */
    public String cipherId;

    /**
     * Stores every argument as given; all derivation and masking happens in ViewInfoBuilder.build.
     */
    public ViewInfo(Class<?> viewClass, String id, int viewHash, String text, String contentDescription, String hint, String resolvedText, String tag, Rect bounds, boolean isPassword, boolean isSensitive, boolean isFocusable, boolean isScrollable, boolean isSelected, boolean isCheckable, String selector, String viewId, float alpha, boolean isShown, Context context, Resources resources, int inputType, int childIndex, int siblingCount, String resourceEntry, String resourceName) {
        this.viewClass = viewClass;
        this.id = id;
        this.viewHash = viewHash;
        this.text = text;
        this.contentDescription = contentDescription;
        this.hint = hint;
        this.resolvedText = resolvedText;
        this.isPassword = isPassword;
        this.isSensitive = isSensitive;
        this.isFocusable = isFocusable;
        this.isScrollable = isScrollable;
        this.tag = tag;
        this.bounds = bounds;
        this.isSelected = isSelected;
        this.isCheckable = isCheckable;
        this.selector = selector;
        this.viewId = viewId;
        this.alpha = alpha;
        this.isShown = isShown;
        this.context = context;
        this.resources = resources;
        this.inputType = inputType;
        this.childIndex = childIndex;
        this.siblingCount = siblingCount;
        this.resourceEntry = resourceEntry;
        this.resourceName = resourceName;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public String getHint() {
        return hint;
    }

    public String getId() {
        return id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public int getInputType() {
        return inputType;
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public String getSelector() {
        return selector;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public String getResourceEntry() {
        return resourceEntry;
    }

    public String getViewId() {
        return viewId;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getResolvedText() {
        return resolvedText;
    }

    public boolean isPasswordField() {
        return isPassword;
    }

    public boolean isFocusableField() {
        return isFocusable;
    }

    public boolean isSensitiveField() {
        return isSensitive;
    }

    public String getCipherId() {
        return cipherId;
    }

    @Override
    public String toString() {
        // Each '%' in the result becomes '-', so a text of "50%" prints as "50-".
        return ("ViewInfo{" +
                "viewClass=" + viewClass +
                ", id='" + id + '\'' +
                ", viewHash=" + viewHash +
                ", text=" + text +
                ", isShown=" + isShown +
                ", desc=" + contentDescription +
                ", hint=" + hint +
                ", selector=" + selector +
                ", viewId=" + viewId +
                '}').replace('%', '-');
    }

    public static class ViewInfoBuilder {
        public Class<?> viewClass;
        public String id;
        public int viewHash;
        /**
         * Text fields are char sequences here and are turned into strings by build.
         */
        public CharSequence text;
        public CharSequence hint;
        public CharSequence contentDescription;
        public String resolvedText;
        public String tag;
        public String selector;
        public String resourceEntry;
        public String resourceName;
        public Rect bounds;
        public boolean isPassword;
        public boolean isSensitive;
        public boolean isFocusable;
        public boolean isScrollable;
        public boolean isSelected;
        public boolean isCheckable;
        public String viewId;
        /**
         * By default a view is fully opaque and shown, with an inputType of -1 unless set.
         */
        public float alpha = 1.0f;
        public boolean isShown = true;
        public Context context;
        public Resources resources;
        public int inputType = -1;
        public int depth;
        public int childIndex;
        public boolean maskSensitive;

        /**
         * Picks the display text: null for sensitive fields, the hint for EditText and its
         * subclasses, otherwise the text itself. Empty inputs and a null class give null. For
         * example, an EditText with hint "Email" and typed text "a@b" resolves to "Email", while a
         * TextView with text "Hi" resolves to "Hi".
         */
        public static String resolveText(Class<?> viewClass, CharSequence hint, CharSequence charSequenceText, boolean isSensitiveField) {
            String resolvedText = null;
            if (isSensitiveField) {
                return null;//nullifying text for sensitive fields
            }
            if (viewClass != null) {
                // An editable field's own text is never used, only its hint.
                if (EditText.class.isAssignableFrom(viewClass)) {
                    if (!TextUtils.isEmpty(hint)) {
                        resolvedText = hint.toString();
                    }
                } else {
                    if (!TextUtils.isEmpty(charSequenceText)) {
                        resolvedText = charSequenceText.toString();
                    }
                }
            }
            return resolvedText;
        }

        public ViewInfo build() {
            if (maskSensitive) {
                // Five strings become "*****"; text, tag and bounds are left unchanged.
                if (isSensitive || isFocusable) {
                    selector = "*****";
                    viewId = "*****";
                    contentDescription = "*****";
                    id = "*****";
                    hint = "*****";
                }
            }
            // A non-empty resolvedText set on the builder is kept. Otherwise focusable or
            // sensitive views get null here whether or not masking is on, since both flags feed
            // the sensitivity argument.
            if (TextUtils.isEmpty(resolvedText)) {
                resolvedText = resolveText(viewClass, hint, text, isSensitive || isFocusable);
            }
            // A viewHash of 0 is stored as -1, and null char sequences stay null rather than
            // becoming "null".
            return new ViewInfo(viewClass, id, (viewHash == 0 ? -1 : viewHash), text != null ? text.toString() : null, contentDescription != null ? contentDescription.toString() : null, hint != null ? hint.toString() : null, resolvedText, tag, bounds, isPassword, isSensitive, isFocusable, isScrollable, isSelected, isCheckable, selector, viewId, alpha, isShown, context, resources, inputType, depth, childIndex, resourceEntry, resourceName);
        }

    }
}
