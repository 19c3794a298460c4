package app.overlay;

/**
 * Whether the application is in the foreground or the background.
 */
public interface ViewState {

    enum ViewDelegate {
        Foreground, Background
    }

    ViewDelegate getState();
}
