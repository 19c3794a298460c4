package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container an app puts around one view to keep it out of the SDK's sensitive-view detection:
 * SensitiveViewDetector skips the wrapped child.
 */
public class SensitiveViewWrapper extends FrameLayout {

    public SensitiveViewWrapper(Context context) {
        super(context);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
