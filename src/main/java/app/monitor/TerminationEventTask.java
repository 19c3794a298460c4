package app.monitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.store.EventDatabase;
import analytics.store.EventStoreFactory;
import app.events.Event;
import app.report.ItemProvider;
import app.tasks.TaskScheduler;
import app.tasks.WorkScheduler;
import app.telemetry2.CompatLoader;
import app.telemetry2.ContextInfo;
import config.ConfigNode;
import app.errors.TaskException;
import logging.Logger;
import logging.LoggerFactory;

public class TerminationEventTask implements BaseEvent, Runnable {

    public static final Logger LOG = LoggerFactory.getLogger(TerminationEventTask.class);

    public final TaskScheduler taskScheduler;

    public final ConfigNode config;

    public final ItemProvider dispatcher;

    public final List<Event> pendingEvents;

    public boolean requireConnection;

    public final Context context;

    public EventDatabase eventStore;

    public WorkScheduler fallbackSender;

    /**
     * Timeout passed to scheduleOnce for the termination run.
     */
    private static final long DEFAULT_TERMINATE_TIMEOUT = 3;

    /**
     * @param taskScheduler scheduler on which this task is run
     * @param config      target application settings
     * @param dispatcher  provider of the senders the events are handed to
     * @param pendingEvents events waiting dispatch or are pending backup
     * @param requireConnection flag telling whether the connection may be used; when not set the events are only backed up
     * @param ctx a reference to application/activity context
     */
    public TerminationEventTask(TaskScheduler taskScheduler, ConfigNode config, ItemProvider dispatcher,
                                List<Event> pendingEvents, boolean requireConnection, Context ctx) {

        this.taskScheduler = taskScheduler;
        this.config = config;
        this.dispatcher = dispatcher;
        this.pendingEvents = pendingEvents;
        this.requireConnection = requireConnection;
        this.context = ctx;
    }

    /**
     * Schedules this task for the termination flow.
     * @return whether or not the task was scheduled
     */
    @Override
    public boolean start() {
        try {
            taskScheduler.scheduleOnce(this, TaskScheduler.TaskType.Custom,
                    true, 0, true, TimeUnit.MILLISECONDS, DEFAULT_TERMINATE_TIMEOUT);
            return true;
        } catch (TaskException e) {
            // If scheduling fails, the compat work scheduler is created once, then reused. This
            // method still returns false even when the fallback is scheduled.
            LOG.logException('e', "Could not schedule application termination flow due to exception", e);
            if (fallbackSender == null){
                fallbackSender = CompatLoader.createWorkManagerScheduler(context);
            }
            if (fallbackSender != null){
                fallbackSender.enqueue();
            }

        }
        return false;
    }

    /**
     * The event store is created lazily on first use. The return value is the count reported by
     * insertEvents.
     */
    public final int saveEvents(Collection<Event> events) {
        if (eventStore == null) {
            EventStoreFactory factory = new EventStoreFactory(context);
            eventStore = factory.createStore();
        }
        return eventStore.insertEvents(events);
    }

    /**
     * Removes the last pending event from pendingEvents and returns it alone. The list must not be
     * empty.
     */
    public final List<Event> takeLastEvent() {
        Event lastEvent = pendingEvents.remove(pendingEvents.size() - 1);
        ArrayList<Event> lastEventList = new ArrayList<>();
        lastEventList.add(lastEvent);
        return lastEventList;
    }

    public final boolean isConnectionUnavailable() {
        ContextInfo.ConnectionType currentType = ContextInfo.getConnectionType(context);
        // Unknown is treated as connected, so sending is still attempted when the connection may
        // be used.
        if (ContextInfo.ConnectionType.Unknown == currentType) {
            //can't tell in this case go ahead and try to send request, we have no permissions so we can't evaluate connection
            LOG.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
            return !requireConnection;
        }
        // Returns true when the connection may not be used, since the events are then only backed
        // up, or when there is no connection.
        return (!requireConnection || currentType.equals(ContextInfo.ConnectionType.NotConnected));
    }

    @Override
    public void run() {

        // With no usable connection nothing is sent. All pending events go to disk when diskBackup
        // is on, which is the default.
        if (isConnectionUnavailable()) {
            LOG.log('w', "connection is unavailable, can't send events... ");
            if (config.getBoolean("diskBackup", true)) {
                LOG.log('d', "saving events to disk (including crash event");
                int count = saveEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", count);
            }
            return;
        }

        if (config.getChild("crashRecording").getBoolean("reportAllEventsOnCrash", false)) {
            LOG.log('d', "sending all events before terminating application");
            dispatcher.getAsyncHandler(0).send(pendingEvents);
        } else {
            LOG.log('d', "sending crash event only...");
            //a possible way to always get the crash event, assuming that it is the last one waiting in queue
            dispatcher.getAsyncHandler(0).send(takeLastEvent());
            if (pendingEvents.size() > 0 && config.getBoolean("diskBackup", true)) {
                LOG.log('d', "saving remaining of the events to disk");
                int count = saveEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", count);
            }
        }
    }
}
