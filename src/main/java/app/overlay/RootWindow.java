package app.overlay;

/**
 * Kinds of window the touched root view belongs to.
 */
public class RootWindow {

    public enum ViewDelegate {
        Activity, Dialog, FloatingWindow, Popup
    }
}
