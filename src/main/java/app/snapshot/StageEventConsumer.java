package app.snapshot;

import java.util.Map;

import app.capture.RawHttpEvent;
import app.errors.EventAbortedException;
import app.errors.PipelineException;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventSource;
import app.events2.EventType;
import app.input.PointerPosition;
import app.monitor2.PageTimers;
import app.monitor2.ScreenTracker;
import app.plugins.PluginTracker;
import device.DeviceIdStore;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Takes the captured events off the bus and runs each through its processing chain into the
 * queue: the EventData becomes an EventInfo, the chain head for its kind processes it, then
 * EventSource.addEvent gets it. A chain that discards the event ends it there.
 * Chains: first the screen and view events (activities, fragments, dialogs, screens, touches,
 * tilts, page unloads, background, payloads, debug), second focus and selection (View) events,
 * third crashes, fourth custom events.
 */
public class StageEventConsumer implements EventDispatcher.EventCallback {
    public static final Logger LOG = LoggerFactory.getLogger(StageEventConsumer.class);

    public final StageProvider stages;
    public final EventSource queue;
    public final ScreenTracker screenTracker;
    /** Each event carries the session's id (the visitor id) as its event name. */
    public final DeviceIdStore sessionIdentity;
    /** The UI plug-ins' state, handed to every event (EventInfo pluginTracker). */
    public final PluginTracker plugins = new PluginTracker();

    public StageEventConsumer(StageProvider stages, EventSource queue, ScreenTracker screenTracker,
                              DeviceIdStore sessionIdentity) {
        this.stages = stages;
        this.queue = queue;
        this.screenTracker = screenTracker;
        this.sessionIdentity = sessionIdentity;
    }

    /** Registers this consumer for every bus event it turns into a pipeline event. */
    public void register(EventDispatcher bus) {
        for (EventDispatcher.EventType type : new EventDispatcher.EventType[]{
                EventDispatcher.EventType.ActivityLoaded, EventDispatcher.EventType.StartScreenName,
                EventDispatcher.EventType.DialogPopup, EventDispatcher.EventType.ViewTouched,
                EventDispatcher.EventType.ViewFocusedChanged, EventDispatcher.EventType.ViewItemSelected,
                EventDispatcher.EventType.Error, EventDispatcher.EventType.Custom,
                EventDispatcher.EventType.PayLoad, EventDispatcher.EventType.PageUnload,
                EventDispatcher.EventType.Background, EventDispatcher.EventType.Debug}) {
            bus.registerCallback(type, this);
        }
    }

    @Override
    public void onEvent(EventData data) {
        long now = System.currentTimeMillis();
        Map<String, Object> props = data.getProperties();
        EventKind kind;
        EventInfo info;
        PipelineStage head = stages.getMainChain();
        switch (data.getEventType()) {
            case ActivityLoaded:
                // Fragments come with their tag, activities without.
                kind = data.getTag() == null ? EventKind.Activity : EventKind.Fragment;
                info = new EventInfo(data.pageName, data.getActivityClass(), data.getView(), now);
                break;
            case StartScreenName:
                kind = EventKind.StartScreenName;
                info = new EventInfo(data.getTypeName(), data.getActivityClass(), data.getParentView(), now);
                break;
            case DialogPopup:
                kind = EventKind.Dialog;
                info = new EventInfo(data.getTypeName(), EventAction.Alert, data.getView());
                break;
            case ViewTouched:
                kind = EventKind.Touch;
                // The search for the touched view starts at the window's root; the view found under
                // the touch stands until the chain resolves it.
                info = new EventInfo(data.getTypeName(), (PointerPosition) props.get("source"),
                        (PointerPosition) props.get("previousSource"), (EventAction) props.get("action"),
                        data.getParentView() != null ? data.getParentView() : data.getView());
                info.setRootView(data.getView());
                break;
            case ViewFocusedChanged:
            case ViewItemSelected:
                kind = EventKind.View;
                info = new EventInfo(data.getTypeName(), (EventAction) props.get("action"), data.getView());
                info.setRootView(data.getView());
                head = stages.getViewChain();
                break;
            case Error:
                kind = EventKind.Crash;
                info = new EventInfo(data.getTypeName(), EventType.crashReport);
                info.markCrashed((Throwable) props.get("exception"), (Thread) props.get("currentThread"),
                        (Map<Thread, StackTraceElement[]>) props.get("runningThreads"), now,
                        Boolean.TRUE.equals(props.get("isFatalException")));
                if (info.getCrashThread() == null) {
                    info.thread = Thread.currentThread();
                }
                head = stages.getCrashChain();
                break;
            case Custom:
                kind = EventKind.Custom;
                info = new EventInfo(data.getTypeName(), (String) props.get("name"), data.getType(),
                        (Map<String, Object>) props.get("eventOptions"), (Map<String, Object>) props.get("metaData"));
                head = stages.getCustomChain();
                break;
            case PayLoad:
                kind = EventKind.PayLoad;
                info = new EventInfo(data.getTypeName(), EventType.rawCapture);
                info.httpEvent = (RawHttpEvent) props.get("rawhttp");
                break;
            case PageUnload:
                kind = EventKind.PageUnload;
                info = new EventInfo(data.pageName, data.getActivityClass(), (PageTimers) props.get("PageUnloadMetrics"),
                        (Map<String, PageTimers>) props.get("PageUnloadFragmentsMetrics"));
                break;
            case Background:
                kind = EventKind.AppBackground;
                info = new EventInfo(data.getTypeName(), EventAction.Background);
                break;
            case Debug:
                kind = EventKind.Debug;
                info = new EventInfo(data.getTypeName(), 0, data.getTypeName(), now, null, null);
                break;
            default:
                return;
        }
        if (info.getStartTime() < 0) {
            info.setStartTime(now);
        }
        info.setTimestamp(now);
        info.setEventName(sessionIdentity.getVisitorId());
        info.setPluginTracker(plugins);
        if (screenTracker != null) {
            info.setLocatorInfo(screenTracker.getScreenNamesState());
        }
        process(head, kind, info);
    }

    /** Runs info through the chain head; the queue gets it unless a stage discarded or failed it. */
    public boolean process(PipelineStage head, EventKind kind, EventInfo info) {
        try {
            head.process(kind, info, new ViewSegmentTracker());
        } catch (EventAbortedException aborted) {
            LOG.log('d', "%s event discarded: %s", kind, aborted.getMessage());
            return false;
        } catch (PipelineException failed) {
            LOG.logThrowable('w', "%s event failed in the pipeline", failed, kind);
            return false;
        }
        queue.addEvent(info);
        return true;
    }
}
