/*
 * Turns background transitions reported through the lifecycle listener into Background events on
 * the shared dispatcher, each carrying a fresh EventData named AppBackground. The foreground,
 * start and settings callbacks do nothing. stop() only clears the public enabled flag, and no
 * method here sets it back, so a stopped tracker stays silent.
 */
package app.monitor2;

import app.events2.EventData;
import app.events2.EventDispatcher;
import app.monitor.ManagedComponent;
import app.monitor.ObjectLifecycleListener;
import app.overlay.PluginRegistry;

public class AppBackgroundTracker implements ObjectLifecycleListener, ManagedComponent {
    public final EventDispatcher eventBus;
    public boolean enabled = true;

    public AppBackgroundTracker(EventDispatcher eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onForeground(Object source) {

    }

    /**
     * While enabled, every onBackground call dispatches one Background event. After stop() nothing
     * is sent.
     */
    @Override
    public void onBackground(Object source) {
        if (enabled) {
            EventData event = new EventData("AppBackground");
            eventBus.dispatch(EventDispatcher.EventType.Background, event);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void setSettings(PluginRegistry settings) {

    }

    @Override
    public void stop() {
        enabled = false;
    }
}
