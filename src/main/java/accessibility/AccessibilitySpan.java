package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A clickable span that turns a click into an action on its host.
 */
public final class AccessibilitySpan extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNodeInfoCompat host;
    private final int actionId;

    public AccessibilitySpan(int spanId, AccessibilityNodeInfoCompat host, int actionId) {
        this.spanId = spanId;
        this.host = host;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        Bundle arguments = new Bundle();
        // The span id goes under this key, and the stored action id goes to host.performAction with these
        // arguments.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        host.performAction(actionId, arguments);
    }

}
