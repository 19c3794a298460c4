/*
 * Declares view checks the agent needs: exclusion, masking, hit testing at coordinates against an
 * activity configuration, view details and context support.
 */
package agent.core;

import android.content.Context;
import android.view.View;

import view.helpers.ViewInfo;

import java.util.Map;

/**
 * Inspects views on behalf of the agent.
 */
public interface ViewFilter {

    boolean isExcluded(View view);

    View hitTest(Map<String, Object> activityConfig, float x, float y);

    ViewInfo getViewInfo(View view);

    boolean isSupported(Context context);

    boolean isMasked(View view);
}
