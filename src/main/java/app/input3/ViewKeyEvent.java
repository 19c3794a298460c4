/*
 * Pairs a copied key event with a view name, so later changes to the caller's event do not reach
 * the queued one.
 */
package app.input3;

import android.view.KeyEvent;

public class ViewKeyEvent {

    private final KeyEvent keyEvent;
    private final String viewName;

    public ViewKeyEvent(final KeyEvent keyEvent, final String viewName) {
        this.keyEvent = new KeyEvent(keyEvent);
        this.viewName = viewName;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    public String getViewName() {
        return viewName;
    }
}
