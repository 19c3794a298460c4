/*
 * Fills each non-Debug event with a JSON payload from the DeviceInfo plugin, setting compression
 * from the event's image settings before create() when they are present. It then attaches the
 * ErrorReporter's stats as custom data under statsData.
 */
package app.snapshot;

import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.input.ErrorReporter;
import app.overlay.PluginRegistry;
import app.telemetry.DeviceInfo;

public class StatsProcessor extends BaseEventProcessor {
    public final ErrorReporter statsSource;

    public StatsProcessor(PluginRegistry services) {
        super(services);
        statsSource = (ErrorReporter)services.getPlugin(33);
    }

    @Override
    public ProcessResult processEvent(EventTrigger.EventKind kind, EventInfo event, ViewSegmentTracker tracker) {
        // Debug events return Processed with no payload or stats set.
        if (kind == EventTrigger.EventKind.Debug) {
            return ProcessResult.Processed;
        }
        DeviceInfo deviceInfo = (DeviceInfo)services.getPlugin(13);
        if (event.getImageSettings() != null) {
            deviceInfo.setCompression(event.getImageSettings());
        }
        event.setJsonPayload(deviceInfo.create());
        event.putCustomData("statsData", statsSource.getStats());
        return ProcessResult.Processed;
    }
}
