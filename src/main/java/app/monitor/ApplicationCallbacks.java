/*
 * Turns Android configuration and memory callbacks into orientation-listener notifications and one
 * background signal to the monitoring client. onConfigurationChanged passes the new orientation to
 * updateOrientation, which stores it and reports whether it changed. Only on a change does
 * notifyOrientationChanged run through the registered listeners, and the last known orientation is
 * kept in a field that these steps share.
 */
package app.monitor;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger;
import logging.LoggerFactory;
import app.overlay.MonitoringClient;

/** A ComponentCallbacks2 implementation to receive notifications
 * about orientation changes and the application moving to the background.
 */
public class ApplicationCallbacks extends BaseComponentCallbacks {

    public static final Logger LOG = LoggerFactory
            .getLogger(ApplicationCallbacks.class);

    @Override
    public Logger getLogger() {
        return LOG;
    }

    /**
     * Copy-on-write, so a listener can be added while notifyOrientationChanged is iterating
     * without upsetting that pass.
     */
    public final List<ChangeListener> orientationListeners = new CopyOnWriteArrayList<>();
    public final MonitoringClient client;
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public ApplicationCallbacks(MonitoringClient client) {
        this.client = client;
    }

    public void addOrientationListener(ChangeListener orientationListener) {
        // Null listeners are dropped without notice. Duplicates are not checked, so a listener
        // added twice fires twice.
        if (null != orientationListener) {
            LOG.log('i', "New Orientation changed listener %s added",
                    orientationListener);
            this.orientationListeners.add(orientationListener);
        }
    }

    public final boolean updateOrientation(int newOrientation) {
        boolean orientationChanged;
        // UNDEFINED is ignored rather than stored, so an undefined report never erases the last
        // real value. Example: stored PORTRAIT and new LANDSCAPE returns true and stores
        // LANDSCAPE; a second LANDSCAPE then returns false.
        if (newOrientation == orientation || newOrientation == Configuration.ORIENTATION_UNDEFINED) {
            // No change
            orientationChanged = false;
        } else {
            LOG.log('d', "Orientation changed from %d to %d",
                    orientation, newOrientation);
            orientation = newOrientation;
            orientationChanged = true;
        }
        return orientationChanged;
    }

    public final void notifyOrientationChanged() {
        for (ChangeListener listener : orientationListeners) {
            try {
                listener.onOrientationChanged(
                        this, orientation);
            } catch (Exception e) {
                // Each listener's exception is logged and swallowed so the remaining listeners
                // still get the change.
                LOG.logException('e',
                        "Exception when calling OrientationChangedListener %s",
                        e, listener);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (updateOrientation(newConfig.orientation)) {
                notifyOrientationChanged();
            }
        } catch (Exception e) {
            LOG.logException('e',
                    "Exception when processing onConfigurationChanged event",
                    e);
        }
    }



    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only these four trim levels count as entering the background; the running-low levels
        // pass through with no action.
        if (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level
        || ComponentCallbacks2.TRIM_MEMORY_BACKGROUND == level
                    || ComponentCallbacks2.TRIM_MEMORY_MODERATE == level
                    || ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level) {
                        try {
                            LOG.log('i',"Application enter background");
                            // The client check keeps repeated trim callbacks from entering the
                            // background more than once.
                            if(!client.isInBackground()){
                            client.onEnterBackground();
                            }
                        } catch (Exception e) {
                            LOG.logException('e',"Exception when processing onTrimMemory event", e);}
                        }
                    }
    }
