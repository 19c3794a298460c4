package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import accessibility.v_2;

/**
 * A clickable span that turns a click into an action on its host.
 */
public final class AccessibilitySpan extends ClickableSpan {

    private final int spanId;
    private final v_2 host;
    private final int actionId;

    public AccessibilitySpan(int spanId, v_2 host, int actionId) {
        this.spanId = spanId;
        this.host = host;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        Bundle arguments = new Bundle();
        // The span id goes under this key, and the stored action id goes to host.c0 with these
        // arguments.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        host.c0(actionId, arguments);
    }

}
