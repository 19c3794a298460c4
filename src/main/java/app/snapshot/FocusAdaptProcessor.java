/*
 * Passes EditText views to the EditTextAdapter plugin. On Touch, the class in the event's ViewInfo
 * is checked and the event's root view is adapted. On Activity, the view that currently has focus
 * in the AppState is adapted, unless the SDK metadata reports ReactNative. The stage always
 * returns Processed; a Touch event without ViewInfo throws instead, which stops this call to the
 * pipeline.
 */
package app.snapshot;

import android.view.View;
import android.widget.EditText;

import app.errors.ViewInfoMissingException;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.input.EditTextAdapter;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import view.helpers.ViewInfo;

/**
 * Adapting the touched or currently focused view
 * If the view is an EditText
 */
public class FocusAdaptProcessor extends BaseEventProcessor {

    public static final Logger LOGGER = LoggerFactory.getLogger(FocusAdaptProcessor.class);


    public FocusAdaptProcessor(PluginRegistry services, AppState deviceInfo) {
        super(services);
        this.deviceInfo = deviceInfo;
        this.editTextAdapter = (EditTextAdapter) services.getPlugin(8);
        app.report.ConfigSource sdkInfo = (app.report.ConfigSource) services.getPlugin(3);
        // Worked out once at construction by exact string comparison, so a missing metadata value
        // also counts as not ReactNative.
        isNotReactNative = !"ReactNative".equals(sdkInfo.getMetaValue(PLUGIN_TYPE));
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public ProcessResult processEvent(EventKind eventKind, EventInfo ei,
            ViewSegmentTracker viewSegmentTracker) throws app.errors.ProcessingException {
        // Only Touch and Activity events do anything here; all other kinds pass through unchanged.
        switch (eventKind) {
        case Touch:
            adaptTouchedEditText(ei);
            break;
        case Activity:
            if (isNotReactNative) {
                adaptFocusedView();
            } else {
                LOGGER.log('d', "Avoid adapting focused view due to startup condition");
            }
            break;
        }
        return ProcessResult.Processed;
    }

    public final void adaptTouchedEditText(EventInfo ei) throws ViewInfoMissingException {
        ViewInfo vi = ei.getViewInfo();
        if (vi == null) {
            LOGGER.log('e', "Event trigger is touch and view info is null, unexpected state...");
            // The exception propagates out of process, so later stages do not run for this event.
            throw new ViewInfoMissingException("View info for trigger method Touch is null");
        } else if (EditText.class.isAssignableFrom(vi.getViewClass())) {
            LOGGER.log('d', "The touch action was preformed on an EditText View!");
            // The adapter receives the event's root view, not the touched view.
            if (editTextAdapter.adapt(ei.getRootView())) {
                LOGGER.log('d', "successfully adapted edit text");
            }
        }
    }

    public final void adaptFocusedView() {
        View focusedView = deviceInfo.getScreenState().getFocusedView();
        // instanceof is false for null, so when nothing has focus the adapter is not called.
        if (focusedView instanceof EditText && editTextAdapter.adapt(focusedView)) {
            LOGGER.log('d', "successfully adapted edit text");
        }
    }

    private final static String PLUGIN_TYPE = "pluginType";
    public final AppState deviceInfo;
    public final EditTextAdapter editTextAdapter;
    public final boolean isNotReactNative;

    public final static String TAG = FocusAdaptProcessor.class.getSimpleName();
}
