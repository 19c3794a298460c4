/*
 * Turns captured EventInfo records into EventImpl objects and moves batches of events between the
 * in-memory queue and an EventDatabase. buildEvent first encrypts sensitive element values and UI
 * text in place on the EventInfo, then assembles an EventJson with device ids, orientation,
 * metrics and a one-shot configuration snapshot. applyConfig must run before any database method,
 * because it is what creates dbStore and sets batchReportingEnabled; it also schedules an
 * EventCrawler that is given this object. dispatchEvents writes a batch and records its row ids
 * and session in batchIds and lastSessionId, which getPendingBatch reports until onQueueUpdated or
 * the next dispatch clears them.
 */
package app.events2;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import config.ConfigNode;
import config.UploadRules;
import config.Encryptor;
import config.FeatureFlags;
import app.errors.EventEncodingException;
import app.errors.SchedulingException;
import app.event.EventJson;
import app.events.Event;
import app.events.EventBuffer;
import app.events.EventImpl;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events.BaseAgent;
import app.monitor.CaptureFeature;
import app.monitor.ConfigManager;
import app.monitor.ManagedComponent;
import app.monitor.LightModeSwitch;
import app.monitor2.DeviceStateMonitor;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.report.EventBatcher;
import app.report.EventManager;
import app.report.SessionService;
import app.telemetry.IdentityProvider;
import app.telemetry.UiEvent;
import app.telemetry2.CollectionUtils;
import app.telemetry2.OrientationUtils;
import app.tasks.TaskScheduler;

import analytics.store.CrawlCoordinator;
import analytics.store.DataCipher;
import analytics.store.EventCrawler;
import analytics.store.EventDatabase;
import analytics.store.EventStoreFactory;

import device.DeviceIdStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;

public final class BatchEventProcessor extends EventQueue<Event> implements CrawlCoordinator<Event>, ManagedComponent {

    /**
     * Returned by dispatchEvents for an empty batch, so the caller still gets a non-null pair,
     * with an empty id list, and nothing is written.
     */
    public static final Pair<String, List<Integer>> NOOP_PAIR = Pair.create("NOOP", Collections.<Integer>emptyList());

    /**
     * Pending configuration snapshot; contextParams attaches it to at most one later event and
     * then sets it back to null.
     */
    public Map<String, Object> configuration;
    public EventBatcher<Event> batchFilter;
    public final ConfigManager terminationSender;
    /**
     * Metric names passed to EventJson.Builder.build; rebuilt on each applyConfig and holds "cpu"
     * when monitorMetrics.cpu is false.
     */
    public final Collection<String> disabledMetrics = new HashSet<String>();
    /**
     * Set to the visitor id in setSettings and returned by getLastSequence; null before
     * setSettings runs.
     */
    public String sessionId;
    public String deviceId;
    public final Context context;

    public final FeatureFlags configProvider;

    /**
     * Created in applyConfig and null until then, so fetchBatch, storeEventsSync and
     * dispatchEvents depend on applyConfig having run first.
     */
    public EventDatabase dbStore;

    /**
     * Row ids of the last dispatched batch. The same list object is placed in the pairs returned
     * by dispatchEvents and getPendingBatch, so clearing it also empties any pair a caller still
     * holds.
     */
    public final List<Integer> batchIds = new ArrayList<Integer>();

    public final PluginRegistry serviceLocator;

    /**
     * Event types that do not carry the configuration snapshot, except a userEvent whose action is
     * not PageUnload; see contextParams.
     */
    public final Set<EventType> nonConfigTypes =
            new HashSet<EventType>(Arrays.asList(EventType.debug, EventType.rawCapture, EventType.userEvent));

    /**
     * -1 means no configuration is pending; set from ConfigNode.getVersion, where 0 maps to
     * "remote" and 1 to "local".
     */
    public int configurationSource = -1;

    /**
     * Mirrors the batchReporting feature flag read at the end of applyConfig; both shouldContinue
     * and supportsDb return it.
     */
    public boolean batchReportingEnabled = false;

    public String lastSessionId = null;

    /**
     * True after an insert wrote at least one row, or after a status-updating fetch came back
     * full; while false, fetchBatch with updateStatus returns an empty list without touching the
     * database.
     */
    public boolean hasPersisted;

    public BatchEventProcessor(final Context context,
                               AppState appState,
                               EventBuffer<Event> eventBuffer,
                               UploadRules uploadRules,
                               BaseAgent eventStore,
                               ConfigManager terminationSender,
                               TaskScheduler scheduler,
                               EventManager.RequestData requestData,
                               FeatureFlags configProvider,
                               DeviceStateMonitor deviceStateMonitor,
                               LightModeSwitch lightModeSwitch,
                               SessionService sessionService,
                               PluginRegistry serviceLocator,
                               EventBatcher<Event> batchFilter) {
        super(appState,
              eventBuffer,
              uploadRules,
              eventStore,
              sessionService,
              scheduler,
              requestData,
              deviceStateMonitor,
              lightModeSwitch);

        this.terminationSender = terminationSender;
        this.context = context;
        this.configProvider = configProvider;
        this.serviceLocator = serviceLocator;
        this.batchFilter = batchFilter;
    }

    /**
     * clickMap events are reported as userEvent and custom events whose custom source is 2 as
     * survey; every other type passes through unchanged.
     */
    public static EventType resolveEventType(EventInfo evInfo) {
        EventType evType = evInfo.getType();
        if (evType == EventType.clickMap) {
            evType = EventType.userEvent;
        } else if (evType == EventType.custom && evInfo.getCustomSource() == 2) {
            evType = EventType.survey;
        }

        return evType;
    }

    /**
     * Forgetting the last batch's ids makes getPendingBatch fall back to the superclass result.
     */
    @Override
    public void onQueueUpdated() {
        batchIds.clear();
    }

    /**
     * Returns null for an empty value, a null cipher or a failed encryption; otherwise the
     * ciphertext is Base64 encoded without line wraps and wrapped as __ENC_<base64>_.
     */
    public final String encodeValue(Encryptor encryptor, String value, DataCipher cipher) {
        if (TextUtils.isEmpty(value) || cipher == null) {
            return null;
        }

        byte[] encrypted = encryptor.encrypt(value, cipher);
        if (encrypted == null) {
            return null;
        }

        value = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return value != null ? String.format("__ENC_%s_", value) : null;
    }

    /**
     * Reads up to limit events for a session and deletes them from the database at once, so a row
     * is handed out only once. With updateStatus, hasPersisted stays true only on a full page:
     * limit 50 returning 50 rows keeps it true, 30 rows sets it false.
     */
    public final Collection<Event> fetchBatch(String sessionId, int limit, boolean updateStatus) {
        if (updateStatus && !hasPersisted) {
            return Collections.emptyList();
        }

        Collection<Event> events = dbStore.getEventsBatch(sessionId, limit);
        if (!CollectionUtils.isEmpty(events)) {
            dbStore.deleteEvents(events);
        }

        if (updateStatus) {
            hasPersisted = !CollectionUtils.isEmpty(events) && events.size() == limit;
        }

        return events;
    }

    /**
     * A batch is labelled with the session of its first event; null for an empty list.
     */
    public final String firstSessionId(List<Event> events) {
        return !events.isEmpty() ? events.get(0).getSessionId() : null;
    }

    @Override
    public Event buildEvent(EventInfo evInfo) {
        // Must come before the builder below, which reads the elements, changed elements and
        // capture that this call may replace.
        encryptEventFields(evInfo);

        EventType evType = resolveEventType(evInfo);

        // May consume the pending configuration as a side effect, so only one built event carries
        // it.
        Map<String, Object> extraInfo = contextParams(evInfo);

        EventJson.Builder builder = EventJson.newBuilder()
                                             .setDeviceId(deviceId)
                                             .setDevice(evInfo.getJsonPayload())
                                             .setUserDefinedProperties(this.requestData.getJsonPayload())
                                             .setMetrics(evInfo.getMetrics())
                                             .setEventType(evType)
                                             .setSessionId(evInfo.getEventName())
                                             .setCustomProperties(evInfo.getCapture())
                                             .setExtraInfo(evInfo.getContextInfo())
                                             .setVisibleComponents(evInfo.getChildren())
                                             .setTexts(evInfo.getElements(), evInfo.isActive())
                                             .setViewsMaskingProperties(evInfo.getChildList())
                                             .setViews(evInfo.getChangedElements(), evInfo.isActive())
                                             .setStruggleInfo(evInfo.getStruggle())
                                             .setSegment(CollectionUtils.first(evInfo.getLocatorInfo().fragmentNames))
                                             .setRestricted(evInfo.getTreeNode().isRestricted()
                                                                    || evInfo.isSealed())
                                             .setTimestamp(evInfo.getStartTime())
                                             .setDebugInfo(extraInfo)
                                             .setPluginTypes(evInfo.getTags());

        // The orientation map and the disabled metrics are given to build rather than set on the
        // builder.
        IdentityProvider evJson = builder.build(orientationParams(evInfo), this.disabledMetrics);

        return new EventImpl(evInfo.getEventName(),
                             evType,
                             evInfo.getEventUuid(),
                             evJson,
                             evInfo.getPageState(),
                             evInfo.getEncryption(),
                             evInfo.getIntegrationId());
    }

    @Override
    public void setSettings(PluginRegistry settings) {
        // Plugin lookups are by number; plugin 22 must be a DeviceIdStore and plugin 6 a Context,
        // or these casts throw ClassCastException.
        DeviceIdStore deviceIdProvider = (DeviceIdStore) settings.getPlugin(22);
        this.sessionId = deviceIdProvider.getVisitorId();
        this.deviceId = deviceIdProvider.getDeviceId((Context) settings.getPlugin(6));
    }

    @TargetApi(24)
    public final void encryptEventFields(EventInfo evInfo) {
        Encryptor encryptor = (Encryptor) this.serviceLocator.getPlugin(20);
        Pair<String, Map<String, DataCipher>> codecs = encryptor.getCiphers();

        Collection<ViewElementInfo> jsonProps = evInfo.getElements();
        // fall back to the changed elements that need encryption
        if (CollectionUtils.isEmpty(jsonProps) && !CollectionUtils.isEmpty(evInfo.getChangedElements())) {
            // The filtered list holds the same item objects, so setValue below still changes the
            // event's changed elements.
            jsonProps = evInfo.getChangedElements().stream().filter(ViewElementInfo::needsEncryption).collect(Collectors.toList());
        }

        if (!CollectionUtils.isEmpty(jsonProps)) {
            jsonProps.stream().forEach(item -> {
                // An item whose cipher id has no entry gets a null cipher; encodeValue then
                // returns null and the plain value is kept.
                if (item.needsEncryption()) {

                    DataCipher cypher = codecs.second.get(item.getCipherId());
                    String value = encodeValue(encryptor, item.getValue(), cypher);
                    if (value != null) {
                        item.setValue(value);
                    }
                }
            });
            // Set whenever the list was non-empty, even if no item ended up encrypted.
            evInfo.setEncryption(codecs.first);
        }

        // For a sensitive field captured as a UiEvent, its text, hint and description each pass
        // through encodeValue with the view's cipher; unlike element values, a null result is
        // handed to the builder as is.
        if (evInfo.getViewInfo() != null && evInfo.getViewInfo().isSensitiveField() && evInfo.getCapture() instanceof UiEvent) {
            UiEvent uiEvent = (UiEvent) evInfo.getCapture();

            DataCipher cypher = codecs.second.get(evInfo.getViewInfo().getCipherId());
            try {
                uiEvent = UiEvent.copyBuilder(uiEvent)
                                 .text(encodeValue(encryptor, uiEvent.getText(), cypher))
                                 .hint(encodeValue(encryptor, uiEvent.getHint(), cypher))
                                 .description(encodeValue(encryptor, uiEvent.getDescription(), cypher))
                                 .build();
                evInfo.setCapture(uiEvent);
                evInfo.setEncryption(codecs.first);
            } catch (JSONException je) {
                // Rebuilding the UiEvent can fail with JSONException, which is rethrown as
                // EventEncodingException so building this event fails.
                throw new EventEncodingException(je);
            }
        }
    }

    public final Map<String, Object> orientationParams(EventInfo evInfo) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orientation", OrientationUtils.getOrientationName(evInfo.getOrientation()));

        return params;
    }

    /**
     * Attaches the pending configuration once: it is added with its source name when non-empty and
     * the type is not debug, rawCapture or userEvent, or is a userEvent whose action is not
     * PageUnload, then cleared. A debug event leaves it waiting for the next eligible event.
     * Custom data is copied in afterwards, so a custom key named configuration wins.
     */
    public final Map<String, Object> contextParams(EventInfo evInfo) {
        Map<String, Object> params = new HashMap<String, Object>();
        // do not populate configuration, if unavailable
        if (configuration != null && !configuration.isEmpty() && (!nonConfigTypes.contains(evInfo.getType()) ||
                (evInfo.getType() == EventType.userEvent &&
                        !evInfo.getActionType().equals(EventAction.PageUnload)))) {
            params.put("configuration", configuration);
            params.put("configurationType", configurationTypeName());

            this.configuration = null;
            configurationSource = -1;
        }

        if (evInfo.getCustomData() != null && !evInfo.getCustomData().isEmpty()) {
            params.putAll(evInfo.getCustomData());
        }

        return params;
    }

    /**
     * Version 0 gives "remote" and 1 gives "local"; -1 or any other value gives null.
     */
    public final String configurationTypeName() {
        switch (configurationSource) {
            case 0:
                return "remote";
            case 1:
                return "local";
            default:
                return null;
        }
    }

    @Override
    public boolean shouldContinue() {
        return batchReportingEnabled;
    }

    @Override
    public void start() {
    }

    @Override
    public int storeEventsSync(Collection<Event> events) {
        int updatesCount = dbStore.insertEvents(events);
        LOG.log('d', "%d events were persisted", updatesCount);
        // Follows the latest insert only: a write of zero rows sets it false even if older rows
        // are still stored.
        hasPersisted = updatesCount > 0;

        return updatesCount;
    }

    @Override
    public void onCrawlFailed() {
        LOG.log('w', "onCrawlingFailure");
    }

    @Override
    public Collection<Event> loadEvents(String key, int limit) {
        // Integer.MAX_VALUE means load everything, which skips the hasPersisted check and leaves
        // the flag as is; any smaller limit is a paged read that updates it.
        return fetchBatch(key, limit, limit != Integer.MAX_VALUE);
    }

    @Override
    public Pair<String, List<Integer>> getPendingBatch() {
        // A batch dispatched since the last clear takes precedence over the superclass's pending
        // batch.
        if (!batchIds.isEmpty()) {
            return Pair.create(lastSessionId, batchIds);
        } else {
            return super.getPendingBatch();
        }
    }

    @Override
    public Collection<Event> prepareForStore(List<Event> unpackagedEvents) {
        return batchFilter.apply(unpackagedEvents);
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean supportsDb() {
        return batchReportingEnabled;
    }

    @Override
    public void sendEvents(List<Event> events, EventInfo evInfo, boolean shouldPersist) {
        events.add(buildEvent(evInfo));
        // The event built from evInfo is appended to the caller's list, and the task returned by
        // terminationSender runs on the calling thread.
        terminationSender.send(events, shouldPersist).run();
    }

    @Override
    public boolean acceptChunk(Iterable<Event> chunk) {
        boolean res = eventBuffer.addAllEvents(chunk);

        // A rejected chunk is only logged; the caller gets false and the events are not retried
        // here.
        if (!res) {
            LOG.log('e', "Failed adding chunk of %d events into the event queue", ((Collection<Event>) chunk).size());
        }

        return res;
    }

    @Override
    public Pair<String, List<Integer>> dispatchEvents(List<Event> events) {
        // Cleared before the empty check, so even an empty call forgets the previous batch.
        batchIds.clear();

        if (events.isEmpty()) {
            return NOOP_PAIR;
        }

        dbStore.insertEventsWithIds(events, batchIds);
        lastSessionId = firstSessionId(events);

        if (lastSessionId == null) {
            // Thrown after the rows have already been inserted, when the first event has no
            // session id.
            throw new IllegalStateException("Unexpected state batch with no session id");
        }

        LOG.log('d', "Synced batch for session %s of ids %s to db", lastSessionId, batchIds);

        return Pair.create(lastSessionId, batchIds);
    }

    @Override
    public void applyConfig(ConfigNode node) {
        super.applyConfig(node);

        // A new HashMap, so later changes to the node's map do not reach the pending snapshot.
        configuration = new HashMap<>(node.asMap());
        configurationSource = node.getVersion();

        // A missing takeSnapshot counts as true; when false, pending data is persisted, the batch
        // id is invalidated, and every queued event drops its snapshot and refreshes its model
        // data.
        boolean takeSnapshot = node.getOrDefault("takeSnapshot", Boolean.TRUE);
        if (!takeSnapshot) {
            persistPending();

            EventImpl.invalidateBatchId();

            for (Event ev: eventBuffer) {
                ev.clearSnapshot();
                ev.refreshModelData();
            }
        }

        // Cleared first, so a config that turns cpu monitoring back on removes "cpu" again.
        disabledMetrics.clear();
        boolean monitorCpu = node.getOrDefault("monitorMetrics.cpu", Boolean.TRUE);
        if (!monitorCpu) {
            disabledMetrics.add("cpu");
        }

        // only perform database crawling if disk backup is permitted
        if (this.diskBackupEnabled) {
            try {
                LOG.log('i', "disk backup is permitted. preceding with database crawling task.");
                // Scheduled as a Custom task with zero delay; a SchedulingException is logged and
                // the rest of applyConfig still runs.
                scheduler.scheduleAfter(
                        new EventCrawler(this, context), TaskScheduler.TaskType.Custom, false, 0L);
            } catch (SchedulingException e) {
                LOG.logThrowable('e', "failed performing database crawling task", e);
            }
        }

        batchReportingEnabled = configProvider.isEnabled(CaptureFeature.batchReporting);
        // A new store is created on every applyConfig call, replacing the previous one.
        dbStore = new EventStoreFactory(context).createStore();
    }

    @Override
    public String getLastSequence() {
        return sessionId;
    }
}
