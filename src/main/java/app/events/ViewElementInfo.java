/*
 * Captures a view's identity, bounds and, for TextView instances, its text styling into public
 * fields, then renders them as JSON in three shapes: the full record from create, view id with
 * bounds from toLocJson, and identity without text from toDetailJson. setValue stores encrypted
 * text, which create emits in place of the plain text, and needsEncryption reports whether
 * cipherId is set. equals and hashCode cover the same nineteen fields and leave out hasTextView
 * and cipherId.
 */
package app.events;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import app.event.JsonSupplier;
import app.telemetry2.CommonUtils;
import app.telemetry2.JsonUtils;
import app.telemetry2.TrackedJsonObject;
import view.helpers.ViewUtils;

/*
 * Describes a view and, for text views, its text attributes, for serialization to JSON.
 */
public class ViewElementInfo implements JsonSupplier {
    /**
     * Plain text; the constructor's argument wins over the text the TextView itself reports.
     */
    public String text;
    /**
     * True once either fill method has seen a TextView; isResolved reports it.
     */
    public boolean hasTextView;
    /**
     * When non-null, create writes it under text in place of the plain text.
     */
    public String encryptedText;
    public Integer textColor;
    public Integer numberOfLines;
    /**
     * Text size in pixels rounded to the nearest integer, so 42.5 becomes 43.
     */
    public Integer textSize;
    /**
     * Written as loc by create and toLocJson, and as rect by toDetailJson.
     */
    public Rect bounds;
    public String alignment;
    public String transformation;
    /**
     * Kept equal to transformation != null by withTransformation and written to JSON as isRender.
     */
    public boolean hasTransformation;
    public String id;
    /**
     * Compared and hashed, but written by none of the JSON methods.
     */
    @Deprecated
    public String selector;
    public String viewId;
    public String accLabel;
    public String tooltip;
    /**
     * Written twice, under both hint and placeholder.
     */
    public String hint;
    public String inputType;
    public boolean isClickable;
    public String tag;
    public String className;
    /** Id of the cipher the text is encrypted with before upload; null when it stays plain. */
    public String cipherId;

    public ViewElementInfo() {
    }

    /**
     * General view fields come first, then TextView fields, and the text argument is applied last,
     * so it replaces whatever fillFromTextView read, even when it is null.
     */
    public ViewElementInfo(View view, String text, String selector, String viewId) {
        fillFromView(view, selector, viewId);
        if (view instanceof TextView) {
            fillFromTextView((TextView) view);
        }
        this.text = text;
    }

    /**
     * Maps TEXT_END and VIEW_END to right and CENTER to center. GRAVITY defers to the view's
     * gravity, and every other mode, such as TEXT_START or INHERIT, yields left.
     */
    public static String alignmentOf(TextView textView) {
        switch (textView.getTextAlignment()) {
            case TextView.TEXT_ALIGNMENT_TEXT_END:
            case TextView.TEXT_ALIGNMENT_VIEW_END:
                return "right";
            case TextView.TEXT_ALIGNMENT_CENTER:
                return "center";
            case TextView.TEXT_ALIGNMENT_GRAVITY:
                // The gravity must equal a listed constant exactly, so Gravity.RIGHT gives right,
                // but RIGHT combined with CENTER_VERTICAL falls through to left.
                switch (textView.getGravity()) {
                    case Gravity.END:
                    case Gravity.RIGHT:
                        return "right";
                    case Gravity.CENTER:
                    case Gravity.CENTER_HORIZONTAL:
                        return "center";
                    default:
                        return "left";
                }
            default:
                return "left";
        }
    }

    /**
     * Text falls back to the plain value only when no encrypted text is set. Hint appears under
     * both hint and placeholder, hasTransformation appears as isRender, and selector is left out.
     */
    @Override
    public JSONObject create() {
        TrackedJsonObject json = new TrackedJsonObject();
        JsonUtils.safePut(json, "color", JsonUtils.colorToJson(textColor));
        JsonUtils.safePut(json, "numberOfLines", numberOfLines);
        JsonUtils.safePut(json, "size", textSize);
        JsonUtils.putEscapedSafe(json, "text", encryptedText != null
                ? encryptedText
                : text);
        JsonUtils.safePut(json, "loc", JsonUtils.rectToJson(bounds));
        JsonUtils.safePut(json, "alignment", alignment);
        JsonUtils.safePut(json, "transformation", transformation);
        JsonUtils.safePut(json, "isRender", hasTransformation);
        JsonUtils.safePut(json, "id", id);
        JsonUtils.safePut(json, "viewId", viewId);
        JsonUtils.safePut(json, "accLabel", accLabel);
        JsonUtils.safePut(json, "className", className);
        JsonUtils.safePut(json, "tooltip", tooltip);
        JsonUtils.safePut(json, "hint", hint);
        JsonUtils.safePut(json, "placeholder", hint);
        JsonUtils.safePut(json, "inputType", inputType);
        JsonUtils.safePut(json, "tag", tag);
        JsonUtils.safePut(json, "isClickable", isClickable);
        return json;
    }

    /**
     * Fills identity, bounds, clickability and tag for any view, plus input type and hint for a
     * TextView, and returns this for chaining. The tag is stored as its toString, or as null when
     * absent.
     */
    public ViewElementInfo fillFromView(View view, String selector, String viewId) {
        this.id = ViewUtils.getResourceEntryName(view);
        this.selector = selector;
        this.viewId = viewId;
        this.accLabel = ViewUtils.nonEmptyString(view.getContentDescription());
        this.className = view.getClass().getSimpleName();
        this.bounds = ViewUtils.getViewBounds(view);
        this.isClickable = ViewUtils.isInteractable(view);
        this.tag = view.getTag() != null ? view.getTag().toString() : null;
        if (view instanceof TextView) {
            this.hasTextView = true;
            TextView textView = (TextView) view;
            this.inputType = ViewUtils.getInputTypeName(textView.getInputType());
            this.hint = ViewUtils.nonEmptyString(textView.getHint());
        }
        return this;
    }

    /**
     * Reads text and styling from the TextView. The tooltip is read only on API 26 (O) and later,
     * where getTooltipText exists, and otherwise keeps its previous value; hint and input type are
     * read again, so this call alone also fills those two.
     */
    public ViewElementInfo fillFromTextView(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.tooltip = ViewUtils.nonEmptyString(textView.getTooltipText());
        }
        this.text = ViewUtils.nonEmptyString(textView.getText());
        this.hint = ViewUtils.nonEmptyString(textView.getHint());
        this.inputType = ViewUtils.getInputTypeName(textView.getInputType());
        this.textColor = textView.getCurrentTextColor();
        this.numberOfLines = textView.getLineCount();
        this.textSize = Math.round(textView.getTextSize());
        this.alignment = alignmentOf(textView);
        hasTextView = true;
        return this;
    }

    /** A text element is resolved; other elements are reported by their identifier only. */
    public boolean isResolved() {
        return hasTextView;
    }

    public String getIdentifier() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain ViewElementInfo;
     * the object fields go through CommonUtils.equalsNullSafe. Any field added here needs the same
     * change in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewElementInfo that = (ViewElementInfo) o;

        if (hasTransformation != that.hasTransformation) return false;
        if (isClickable != that.isClickable) return false;
        if (!CommonUtils.equalsNullSafe(text, that.text)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(encryptedText, that.encryptedText)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(textColor, that.textColor)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(numberOfLines, that.numberOfLines)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(textSize, that.textSize)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(bounds, that.bounds)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(alignment, that.alignment)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(id, that.id)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(selector, that.selector)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(viewId, that.viewId)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(accLabel, that.accLabel)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(className, that.className)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(tooltip, that.tooltip)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(hint, that.hint)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(inputType, that.inputType)) {
            return false;
        }
        if (!CommonUtils.equalsNullSafe(tag, that.tag)) {
            return false;
        }
        return CommonUtils.equalsNullSafe(transformation, that.transformation);
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    public boolean needsEncryption() {
        // Any non-null cipherId, whatever its value, marks the text for encryption.
        return cipherId != null;
    }

    public String getCipherId() {
        return cipherId;
    }

    /**
     * Returns the plain text even after setValue, because setValue writes encryptedText instead.
     */
    public String getValue() {
        return text;
    }

    /** The encrypted value, written to JSON in place of the text. */
    public void setValue(String value) {
        setEncryptedText(value);
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Passing null clears both the transformation and hasTransformation; returns this for
     * chaining.
     */
    public ViewElementInfo withTransformation(String transformation) {
        this.hasTransformation = null != transformation;
        this.transformation = transformation;
        return this;
    }

    /**
     * Combines the fields that equals compares with the usual multiplier of 31. A null field or
     * false flag adds 0, so two instances with every field empty both hash to 0.
     */
    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (textColor != null ? textColor.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (textSize != null ? textSize.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (hasTransformation ? 1 : 0);
        result = 31 * result + (isClickable ? 1 : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (selector != null ? selector.hashCode() : 0);
        result = 31 * result + (viewId != null ? viewId.hashCode() : 0);
        result = 31 * result + (accLabel != null ? accLabel.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (tooltip != null ? tooltip.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + (inputType != null ? inputType.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    public String getText() {
        return text;
    }

    public String getTransformation() {
        return transformation;
    }

    public boolean isTransformed() {
        return hasTransformation;
    }

    /**
     * Holds only viewId and the bounds under loc.
     */
    public JSONObject toLocJson() {
        TrackedJsonObject json = new TrackedJsonObject();
        JsonUtils.safePut(json, "viewId", viewId);
        JsonUtils.safePut(json, "loc", JsonUtils.rectToJson(bounds));
        return json;
    }

    /**
     * Holds identity fields without any text or styling; the bounds go under rect here, not loc.
     */
    public JSONObject toDetailJson() {
        TrackedJsonObject json = new TrackedJsonObject();
        JsonUtils.safePut(json, "id", id);
        JsonUtils.safePut(json, "viewId", viewId);
        JsonUtils.safePut(json, "accLabel", accLabel);
        JsonUtils.safePut(json, "className", className);
        JsonUtils.safePut(json, "tooltip", tooltip);
        JsonUtils.safePut(json, "hint", hint);
        JsonUtils.safePut(json, "placeholder", hint);
        JsonUtils.safePut(json, "inputType", inputType);
        JsonUtils.safePut(json, "rect", JsonUtils.rectToJson(bounds));
        JsonUtils.safePut(json, "tag", tag);
        return json;
    }

    /**
     * Identity fields are concatenated directly, where Java renders null as the word null, while
     * the styling fields go through JsonUtils.nullToString.
     */
    @Override
    public String toString() {
        return "ViewElementInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + JsonUtils.nullToString(encryptedText) + '\'' +
                ", color=" + JsonUtils.nullToString(textColor) +
                ", numberOfLines=" + JsonUtils.nullToString(numberOfLines) +
                ", size=" + JsonUtils.nullToString(textSize) +
                ", loc=" + JsonUtils.nullToString(bounds) +
                ", alignment='" + JsonUtils.nullToString(alignment) + '\'' +
                ", transformation='" + JsonUtils.nullToString(transformation) + '\'' +
                ", id='" + id + '\'' +
                ", selector='" + selector + '\'' +
                ", viewId='" + viewId + '\'' +
                ", accLabel='" + accLabel + '\'' +
                ", className='" + className + '\'' +
                ", hint='" + tooltip + '\'' +
                ", placeholder='" + hint + '\'' +
                ", inputType='" + inputType + '\'' +
                ", tag='" + tag + '\'' +
                ", isClickable='" + isClickable + '\'' +
                '}';
    }
}
