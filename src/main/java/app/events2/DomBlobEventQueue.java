/*
 * Specializes the event queue for DOM-blob events that have no database behind them: supportsDb
 * returns false, storeEventsSync returns -1, loadEvents and getLastSequence return null, and
 * dispatchEvents throws. Events are built from an info by createDomEvent, which packs device id,
 * payload, metrics, type, capture and start time through the EventJson builder and wraps the
 * result in an EventImpl. On termination sendEvents ignores the collected events and sends only
 * the crash event through the ConfigManager. Configuration is logged and then applied by the base
 * queue.
 */
package app.events2;

import android.content.Context;
import android.util.Pair;

import app.events.BaseAgent;
import app.events.BaseEvent;
import app.events.Event;
import app.events.EventBuffer;
import app.events.EventInfo;
import app.events.EventImpl;

import app.event.EventJson;
import app.telemetry.IdentityProvider;

import app.monitor.ConfigManager;
import app.monitor.LightModeSwitch;

import app.monitor2.DeviceStateMonitor;

import app.overlay.ViewState;

import app.report.EventManager;
import app.report.SessionService;

import app.tasks.TaskScheduler;

import device.DeviceIdStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

import config.ConfigNode;
import config.UploadRules;

public final class DomBlobEventQueue extends EventQueue<BaseEvent> {

    public final static Logger LOG = LoggerFactory.getLogger(EventQueue.class);

    /**
     * Needed only to look up the device id in createDomEvent.
     */
    public final Context context;
    public final DeviceIdStore deviceInfoProvider;
    /**
     * Receives the single-event payload built during termination.
     */
    public final ConfigManager domSender;

    public DomBlobEventQueue(final Context context,
                             final DeviceIdStore deviceInfoProvider,
                             final ViewState appState,
                             final EventBuffer<BaseEvent> eventBuffer,
                             final UploadRules uploadRules,
                             final BaseAgent eventStore,
                             final SessionService sessionStorage,
                             final TaskScheduler scheduler,
                             final EventManager.RequestData requestData,
                             final ConfigManager domSender,
                             final DeviceStateMonitor deviceStateMonitor,
                             final LightModeSwitch lightModeSwitch) {
        super(appState, eventBuffer, uploadRules, eventStore, sessionStorage, scheduler, requestData, deviceStateMonitor, lightModeSwitch);
        this.context = context;
        this.deviceInfoProvider = deviceInfoProvider;
        this.domSender = domSender;
    }

    /**
     * The device id is looked up through the store with the context on every call; the event keeps
     * the info's uuid, page state and integration id plus the store's visitor id, and the builder
     * is given an empty map and an empty set.
     */
    public final Event createDomEvent(EventInfo e) {
        EventJson.Builder eventBuilder = EventJson
                .newBuilder()
                .setDeviceId(this.deviceInfoProvider.getDeviceId(context))
                .setDevice(e.getJsonPayload())
                .setMetrics(e.getMetrics())
                .setEventType(e.getType())
                .setCustomProperties(e.getCapture())
                .setTimestamp(e.getStartTime());
        IdentityProvider eventJson = eventBuilder.build(Collections.emptyMap(), Collections.emptySet());
        return new EventImpl(deviceInfoProvider.getVisitorId(), e.getType(), e.getEventUuid(), eventJson, e.getPageState(), null, e.getIntegrationId());
    }

    @Override
    public void onQueueUpdated() {
    }

    @Override
    public boolean supportsDb() {
        return false;
    }

    @Override
    public int storeEventsSync(Collection<BaseEvent> events) {
        // -1 reports that nothing was stored; the base queue never reads this return value.
        LOG.log('i', "Dom coordinator onStoreEventsSync, not supported at the moment");
        return -1;
    }

    @Override
    public void sendEvents(List<BaseEvent> pendingEventsStore, EventInfo crashEventInfo, boolean diskDataExist) {
        // The pending events passed in are not sent; only the crash event becomes the payload, and
        // diskDataExist is passed on unchanged.
        ArrayList<Event> payload = new ArrayList<>();
        payload.add(createDomEvent(crashEventInfo));
        // run() is invoked directly, so the send executes on the thread handling termination
        // instead of being scheduled.
        this.domSender.send(payload, diskDataExist).run();
    }

    @Override
    public Pair<String, List<Integer>> dispatchEvents(List<BaseEvent> currentCache) {
        // Reached through nextEventsBulk, so this queue can only hand out batches through
        // nextEvents.
        throw new UnsupportedOperationException("Dom Blob events does not support db integration");
    }

    @Override
    public BaseEvent buildEvent(EventInfo eventInfo) {
        // A touch gesture already attached to the info is queued as it is; only when there is none
        // is a DOM event created.
        final BaseEvent touchGesture = eventInfo.getTouchGesture();
        return touchGesture == null ? createDomEvent(eventInfo) : touchGesture;
    }

    @Override
    public Collection<BaseEvent> loadEvents(String lastPosition, int limit) {
        // There is no stored data to read back.
        return null;
    }

    @Override
    public String getLastSequence() {
        return null;
    }

    @Override
    public Collection<BaseEvent> prepareForStore(List<BaseEvent> unpackagedEvents) {
        // Returns the same list; the base queue calls this only when supportsDb is true, which it
        // never is here.
        return unpackagedEvents;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        LOG.log('i', "onConfig");
        super.applyConfig(config);
    }
}
