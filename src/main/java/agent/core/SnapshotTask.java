package agent.core;

import app.errors.TaskException;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.monitor.LightModeSwitch;
import app.report.ConfigSource;
import app.tasks.TaskScheduler;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Light mode of the DOM-only agent: when the device state is poor after the first upload, DOM
 * snapshots stop (domRecordingEnabled off) and the switch is told on the bus.
 */
public class SnapshotTask implements LightModeSwitch {

    public static final Logger LOG = LoggerFactory.getLogger(SnapshotTask.class);
    public final ConfigSource sessionData;
    public final EventDispatcher eventRegistry;
    public final TaskScheduler scheduler;

    public SnapshotTask(ConfigSource sessionData, EventDispatcher eventRegistry, TaskScheduler scheduler) {
        this.sessionData = sessionData;
        this.eventRegistry = eventRegistry;
        this.scheduler = scheduler;
    }

    @Override
    public void enable() {
        try {
            scheduler.scheduleAfter(() -> {
                sessionData.putMetaValue("domRecordingEnabled", Boolean.FALSE);
                eventRegistry.dispatch(EventDispatcher.EventType.Debug, new EventData("LightMode"));
            }, TaskScheduler.TaskType.Custom, false, 0L);
        } catch (TaskException e) {
            LOG.logException('e', "Failed switching into light mode", e);
        }
    }
}
