package bridge;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Finds views of another UI framework (an app's external-framework plugin hands one in through
 * StartupSettings); ExternalPluginBridge keeps its no-op bridge while none is given.
 */
public interface ViewFinderBridge {

    void setVersionSupported(Boolean supported);

    void setUseChainExtractor(boolean useChainExtractor);

    View findView(Map<String, Object> map);

    View getParentView(View createdView);

    Map<String, Object> getViewMapAt(Point point, View view);

    List<Rect> fetchRects();

    Map<String, Object> getDefaultViewMap(View view);

    boolean hasPluginView(View view);
}
