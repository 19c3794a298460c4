package app.monitor;

import app.input.InputWindowCallback;

/**
 * Told when a window with an InputWindowCallback is detached, gains or loses focus.
 */
public interface TouchEventHandler {

    void onDetached(InputWindowCallback callback);

    void onFocusGained(InputWindowCallback callback);

    void onFocusLost(InputWindowCallback callback);
}
