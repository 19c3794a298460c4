/*
 * Buffers events between capture and upload: addEvent stages each incoming info in the BaseAgent
 * store, and buildEvent turns staged infos into Event objects kept in the in-memory EventBuffer.
 * An uploader pulls a batch into currentCache with nextEvents or nextEventsBulk and must report
 * back through updateResultForDispatch before pulling again, because a non-empty cache makes the
 * next pull throw. When the combined size passes maxQueueSize, staged events are moved into the
 * buffer and, if it is still too large, a slice is saved to storage or deleted. Shared state is
 * guarded by one lock taken with a five-second timeout; subclasses supply building, storage and
 * final sending.
 */
package app.events2;

import android.util.Pair;

import agent.core.KeyValueSink;

import app.events.BaseAgent;
import app.events.BatchLimits;
import app.events.BaseEvent;
import app.events.ElementFilter;
import app.events.EventBuffer;
import app.events.EventInfo;

import app.monitor.LightModeSwitch;

import app.monitor2.DeviceStateMonitor;

import app.overlay.ViewState;

import app.report.EventManager;
import app.report.SessionService;

import app.tasks.MainThreadChecker;
import app.tasks.TaskScheduler;
import app.tasks.UiExecutor;

import app.telemetry2.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;
import logging.LoggerFactory;

import config.ConfigNode;
import config.UploadRules;

public abstract class EventQueue<Event extends BaseEvent> implements EventSource, KeyValueSink {

    public final static Logger LOG = LoggerFactory.getLogger(EventQueue.class);
    public final BaseAgent eventStore;
    public final ViewState appState;
    public final SessionService sessionStorage;
    public final TaskScheduler scheduler;
    /**
     * Scratch list for moving infos from the store into the buffer; it is only used while
     * queueLock is held and is cleared after each use.
     */
    public final List<EventInfo> events = new ArrayList<>();
    /**
     * The batch handed to the uploader and not yet acknowledged; a non-empty list means a dispatch
     * is pending.
     */
    public final List<Event> currentCache;
    /**
     * Every acquisition uses tryLock with a five-second timeout, and an operation that cannot get
     * the lock is skipped instead of blocking.
     */
    public final Lock queueLock;
    public final EventBuffer<Event> eventBuffer;
    public final UploadRules uploadRules;
    public final DeviceStateMonitor deviceStateMonitor;

    public final LightModeSwitch lightModeSwitch;
    public final TimeUnit lockTimeUnit = TimeUnit.SECONDS;
    public EventManager.RequestData requestData;
    /**
     * Starts true and is switched off by the first successful dispatch that sent more than 0 KB;
     * this class never sets it back.
     */
    public boolean fullMode = true;
    /**
     * Set by applyConfig; isDbEnabled also requires an active session in the store.
     */
    public Boolean diskBackupEnabled = true;
    public UiExecutor.ThreadChecker threadChecker;
    // 0 until events are requested, 1 after nextEvents, 2 after nextEventsBulk
    public int dispatchMode = 0;
    /**
     * 1500 * 1024 = 1,536,000 until applyConfig recomputes it from kilobytes.
     */
    public int maxQueueSize = 1500 * 1024;
    /**
     * 200 * 1024 = 204,800 bytes by default; it is also the headroom kept below maxQueueSize
     * before stored events are loaded back.
     */
    public int maxStoreActionSize = 200 * 1024;

    /**
     * Filled through put() and attached to the next added event, then emptied.
     */
    public final Map<String, Object> properties = new ConcurrentHashMap<>();
    public final ElementFilter<Event> queueSizeFn = Collection::size;
    /**
     * Byte limit for one upload batch, for the drain on termination and for the drain after a
     * failure while in background.
     */
    public ElementFilter<Event> batchSizeLimit;

    /**
     * Built from the value at construction; changing maxStoreActionSize alone does not update it,
     * only applyConfig rebuilds it.
     */
    public ElementFilter<Event> storeBatch = BatchLimits.of(maxStoreActionSize);

    /**
     * Supplies a fresh ReentrantLock and a MainThreadChecker; the longer constructor lets both be
     * passed in.
     */
    public EventQueue(ViewState appState,
                      EventBuffer<Event> eventBuffer,
                      UploadRules uploadRules,
                      BaseAgent eventStore,
                      SessionService sessionStorage,
                      TaskScheduler scheduler,
                      EventManager.RequestData requestData,
                      DeviceStateMonitor deviceStateMonitor,
                      LightModeSwitch lightModeSwitch) {
        this(appState,
                eventBuffer,
                uploadRules,
                eventStore,
                new ReentrantLock(),
                new MainThreadChecker(),
                sessionStorage,
                scheduler,
                requestData,
                deviceStateMonitor,
                lightModeSwitch);
    }

    public EventQueue(ViewState appState,
                      EventBuffer<Event> eventBuffer,
                      UploadRules uploadRules,
                      BaseAgent eventStore,
                      Lock queueLock,
                      UiExecutor.ThreadChecker threadChecker,
                      SessionService sessionStorage,
                      TaskScheduler scheduler,
                      EventManager.RequestData requestData,
                      DeviceStateMonitor deviceStateMonitor, LightModeSwitch lightModeSwitch) {
        this.eventBuffer = eventBuffer;
        this.uploadRules = uploadRules;
        this.eventStore = eventStore;
        this.appState = appState;
        this.queueLock = queueLock;
        this.threadChecker = threadChecker;
        this.sessionStorage = sessionStorage;
        this.scheduler = scheduler;
        this.requestData = requestData;
        this.currentCache = new ArrayList<>();
        this.deviceStateMonitor = deviceStateMonitor;
        this.lightModeSwitch = lightModeSwitch;

        // Same 424288-byte default that applyConfig falls back to.
        this.batchSizeLimit = BatchLimits.of(424288);
    }

    public abstract void onQueueUpdated();

    public final boolean isDbEnabled() {
        return diskBackupEnabled && eventStore.isSessionActive();
    }

    /**
     * Moves the infos the store reports ready into the buffer; the finally clears the scratch list
     * even if draining or inserting throws. Every caller holds queueLock.
     */
    public void persistPending() {
        try {
            eventStore.drainReadyEvents(events);
            insertEvents(events);
        } finally {
            events.clear();
        }
    }

    /**
     * Counts buffered bytes and bytes still staged in the store; for example 900,000 + 700,000 =
     * 1,600,000 is above the 1,536,000 default and makes addEvent drain.
     */
    public final int totalQueueSize() {
        return eventBuffer.getTotalBytes() + eventStore.getPendingBytes();
    }

    @Override
    public Pair<String, List<Integer>> nextEventsBulk() {
        // Set before the lock is tried, so the mode changes even when this call returns null.
        dispatchMode = 2;
        boolean lock = false;
        try {
            lock = queueLock.tryLock(5, lockTimeUnit);
            if (lock) {
                // The previous batch has to be settled through updateResultForDispatch first.
                if (hasPendingEvents()) {
                    throw new IllegalStateException(String.format("Can't provide new events as %s still pending dispatch results", currentCache));
                }

                // Returning here leaves staged events in the store and the buffer untouched.
                if (!this.uploadRules.isUploadAllowed()) {
                    LOG.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                    return null;
                }
                persistPending();
                // Fills currentCache with buffered events up to the batch byte limit; the subclass
                // then turns them into the returned pair.
                this.eventBuffer.collectMatching(this.currentCache, batchSizeLimit);
                return dispatchEvents(this.currentCache);
            } else {
                // The lock was not obtained within five seconds.
                return null;
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
            return null;
        } finally {
            if (lock) {
                this.queueLock.unlock();
            }
        }
    }

    /**
     * Reduces an over-full buffer by removing the events that match batchLimit, saving them to
     * storage when disk backup is enabled and deleting them otherwise. On the UI thread it does
     * nothing, so the buffer stays over size until a later addEvent runs off that thread.
     */
    public final void trimQueue(ElementFilter<Event> batchLimit) {
        if (threadChecker.isOnUiThread()) {
            LOG.log('w', "Decreasing queue size is delayed as the current operation runs on UI thread");
            return;
        }

        boolean lock = false;
        try {
            lock = queueLock.tryLock(5, lockTimeUnit);
            if (lock) {
                LOG.log('w', "Current event queue size is higher then the max %d size allowed, removing several events", maxQueueSize);

                if (isDbEnabled()) {
                    List<Event> drainedEvents =  eventBuffer.drainMatching(batchLimit);
                    LOG.log('d', "Saving %d events to database as an attempt to decrease queue size", drainedEvents.size());
                    // prepareForStore is applied only when the subclass supports a database; the
                    // count returned by storeEventsSync is not used.
                    storeEventsSync(supportsDb() ? prepareForStore(drainedEvents) : drainedEvents);
                } else {
                    LOG.log('w', "Events are not allowed to be stored in db, events will be deleted");
                    // Without disk backup the matching events are discarded.
                    eventBuffer.deleteMatching(batchLimit);
                }

            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method checkQueueNotExceedMaxSize, operation skipped");
        } finally {
            if (lock) {
                this.queueLock.unlock();
            }
        }
    }

    @Override
    public List<? extends Event> nextEvents() {
        // This mode makes a failed updateResultForDispatch put the unsent tail of the batch back
        // into the buffer.
        dispatchMode = 1;
        boolean lock = false;
        try {
            lock = this.queueLock.tryLock(5, lockTimeUnit);
            if (lock) {
                if (hasPendingEvents()) {
                    throw new IllegalStateException(String.format("Can't provide new events as the following sequence of events is pending dispatch results. sequence: %s", joinEventSequences()));
                }

                if (!this.uploadRules.isUploadAllowed()) {
                    LOG.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                    return null;
                }
                persistPending();
                this.eventBuffer.collectMatching(this.currentCache, batchSizeLimit);
                // prepareForStore must return a different collection here: if it returned
                // currentCache itself, the clear would leave the cache empty.
                if (supportsDb()) {
                    Collection<Event> preparedEvents = prepareForStore(currentCache);
                    this.currentCache.clear();
                    this.currentCache.addAll(preparedEvents);
                }
                // The live cache list is returned, not a copy, and stays pending until
                // updateResultForDispatch.
                return this.currentCache;
            } else {
                return null;
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
            // On interrupt the cache is returned as it stands, which may be empty or a batch that
            // is still pending.
            return this.currentCache;
        } finally {
            if (lock) {
                this.queueLock.unlock();
            }
        }
    }

    /**
     * Called with queueLock held and the freshly collected cache.
     */
    public abstract Pair<String, List<Integer>> dispatchEvents(List<Event> currentCache);

    /**
     * The session and ids of the batch last handed out by nextEventsBulk; null when this queue
     * keeps none.
     */
    public Pair<String, List<Integer>> getPendingBatch() {
        return null;
    }

    @Override
    public void put(String attributeName, Object attributeValue) {
        // Values wait here until attachProperties hands them to the next added event.
        properties.put(attributeName, attributeValue);
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.DEFAULT_EVENT_TYPES;
    }

    /**
     * Each info is built and added on its own; a build exception or a refused add is logged and
     * only that event is dropped, and the loop goes on.
     */
    public final void insertEvents(Collection<EventInfo> eventInfos) {
        for (EventInfo event : eventInfos) {
            Event internalEvent;
            boolean succeed = false;
            try {
                internalEvent = buildEvent(event);
                succeed = this.eventBuffer.addEvent(internalEvent);
            } catch (Exception e) {
                LOG.logWithThrowable('e', "Exception when build and submitting event from info %s into queue.", e, event);
            }

            if (!succeed) {
                LOG.log('w', "Failed inserting event to queue, it might be due to capacity restrictions");
            }
        }
    }

    @Override
    public void addEvent(EventInfo event) {
        // Duration is recorded, references cleared and pending properties attached before the info
        // is staged.
        this.deviceStateMonitor.recordEventDuration(event.getDuration());
        EventInfo.clearReferences(event);
        attachProperties(event);

        this.eventStore.enqueue(event);

        // Draining happens only when the combined total is strictly above the cap: with the
        // default 1,536,000, a total of 1,536,001 triggers it and exactly 1,536,000 does not.
        int queueSize = totalQueueSize();
        if (queueSize > maxQueueSize) {

            boolean lock = false;
            try {
                lock = queueLock.tryLock(5, lockTimeUnit);
                if (lock) {
                    // Unlike persistPending, this takes every staged event, not only the ready
                    // ones, so the size now sits in the buffer alone.
                    this.eventStore.drainAllEvents(events);
                    insertEvents(events);
                    events.clear();
                } else {
                    // If the lock stays busy for five seconds, the add returns without trimming.
                    return;
                }
            } catch (InterruptedException e) {
                LOG.log('w', "failed acquiring for method addEvent - queue exceed max size, operation skipped");
            } finally {
                if (lock) {
                    queueLock.unlock();
                }
            }

            // Only buffer bytes are compared now; below the cap nothing needs removing.
            if (eventBuffer.getTotalBytes() < maxQueueSize) {
                LOG.log('i',
                        "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point",
                        eventBuffer.size());
                return;
            }

            // Still at or over the cap: one storeBatch-sized slice (204,800 bytes by default) is
            // saved or deleted.
            trimQueue(storeBatch);
        }
    }

    /**
     * Settles the batch in currentCache after an upload. On success it may leave full mode and,
     * when the total leaves room for another store-sized slice, loads up to 15 stored events back
     * into the buffer. On failure in nextEvents mode, the events after the first
     * sizeDispatchedOnSuccess go back to the head of the buffer and, while in background with disk
     * backup, a batch is saved. The finally clears currentCache on every path, including a lock
     * timeout, so the next pull can go ahead, and calls onQueueUpdated after a success.
     */
    @Override
    public void updateResultForDispatch(boolean dispatchSuccess, int sizeDispatchedOnSuccess, int dataSentKb) {
        boolean lock = false;
        try {
            lock = this.queueLock.tryLock(5, lockTimeUnit);
            if (!lock) {
                return;
            }

            if (currentCache.size() == 0) {
                LOG.log('w', "updateResultForDispatch for this time isn't expected as currentCache is null");
                return;
            }

            int prevSize = currentCache.size();
            if (dispatchSuccess) {
                this.deviceStateMonitor.accumulateNetworkBits(dataSentKb);
                // Light mode is enabled only on this first data-carrying success and only when the
                // device state is not OK.
                if (fullMode && dataSentKb > 0) {
                    fullMode = false;
                    if (!deviceStateMonitor.isDeviceStateOk()) {
                        LOG.log('d', "switch into light mode");
                        lightModeSwitch.enable();
                    }
                }
                // With the defaults, 1,536,000 - 204,800 = 1,331,200; only a total below that
                // reloads stored events.
                if (totalQueueSize() < (maxQueueSize - maxStoreActionSize)) {
                    Collection<Event> bulkEvt = loadEvents(getLastSequence(), 15);
                    if (!CollectionUtils.isEmpty(bulkEvt)) {
                        saveEvents(bulkEvt);
                    }
                }
            }

            // In bulk mode a failure requeues nothing here; the cache is only cleared.
            if (!dispatchSuccess && 1 == dispatchMode) {
                LOG.log('w',
                        "only %d events out of %d where handled successfully, marking events as failures",
                        sizeDispatchedOnSuccess,
                        prevSize);

                // The sublist is the unsent tail: with 10 events and 4 delivered, indices 4 to 9
                // (6 events) return to the head; sizeDispatchedOnSuccess must lie between 0 and
                // prevSize or subList throws.
                if (!this.eventBuffer.requeueAtHead(this.currentCache.subList(sizeDispatchedOnSuccess, prevSize))) {
                    LOG.log('w', "Failed setting event as failures");
                }

                // While the app is in background with disk backup on, a batch-limited slice of the
                // buffer is written to storage right away.
                if (isDbEnabled()) {
                    if (ViewState.ViewDelegate.Background == this.appState.getState()) {
                        LOG.log('d', "Application is on background, this is a good time to save events to database");
                        List<Event> failedEvents = this.eventBuffer.drainMatching(batchSizeLimit);
                        storeEventsSync(supportsDb() ? prepareForStore(failedEvents) : failedEvents);
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            this.currentCache.clear();
            if (dispatchSuccess) {
                onQueueUpdated();
            }
            if (lock) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Under the lock it stages ready events into the buffer, drains up to batchSizeLimit of them,
     * appends any batch still pending in currentCache, and passes all of them with the crash info
     * to sendEvents. diskDataExist is read before the drain, so it is true whenever the buffer
     * held anything, even if the drain empties it. If the lock is not obtained within five
     * seconds, nothing is sent.
     */
    @Override
    public void onApplicationTerminate(EventInfo crashEventInfo) {
        boolean lock = false;
        try {
            lock = queueLock.tryLock(5, lockTimeUnit);
            if (lock) {
                persistPending();
                LOG.log('d', "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s", crashEventInfo, eventBuffer, currentCache);
                boolean diskDataExist = !this.eventBuffer.isEmpty();
                List<Event> collectedEvents = eventBuffer.drainMatching(batchSizeLimit);
                collectedEvents.addAll(this.currentCache);
                sendEvents(collectedEvents, crashEventInfo, diskDataExist);
            } else {
                LOG.log('d', "Stop onApplicationTerminate for crash event info=%s", crashEventInfo);
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
        } finally {
            if (lock) {
                queueLock.unlock();
            }
        }
    }

    /**
     * Called with queueLock held during termination.
     */
    public abstract void sendEvents(List<Event> obtainedEvents, EventInfo crashEventInfo, boolean diskDataExist);

    /**
     * @return storage index position
     */
    public abstract String getLastSequence();

    /**
     * Called once per staged info by insertEvents; an exception here drops only that info.
     */
    public abstract Event buildEvent(EventInfo eventInfo);

    /**
     * Receives slices drained by trimQueue and after a failure in background, already passed
     * through prepareForStore when supportsDb is true.
     */
    public abstract int storeEventsSync(Collection<Event> pendingEventsStore);

    /**
     * Called with a limit of 15 after a successful dispatch when the queue has room; a non-empty
     * result goes back through saveEvents.
     */
    public abstract Collection<Event> loadEvents(String lastPosition, int limit);

    public boolean saveEvents(Iterable<Event> events) {
        return this.eventBuffer.addAllEvents(events);
    }

    public abstract Collection<Event> prepareForStore(List<Event> unpackagedEvents);

    /**
     * Attaches the collected properties only when there are 1 to 9 of them, so 10 or more are
     * discarded; either way the map is cleared, so each value reaches at most one event.
     */
    public final void attachProperties(EventInfo event) {
        try {
            if (!properties.isEmpty() && properties.size() < 10) {
                event.addCustomData(properties);
            }
        } finally {
            properties.clear();
        }
    }

    /**
     * Builds the sequence list for the pending-batch error, e.g. "12 13 14 " with a trailing
     * space.
     */
    public final String joinEventSequences() {
        StringBuilder builder = new StringBuilder();
        for (Event eventWrapper : this.currentCache) {
            builder.append(eventWrapper.getSequence());
            builder.append(" ");
        }
        return builder.toString();
    }

    public final boolean hasPendingEvents() {
        return this.currentCache.size() > 0;
    }

    /**
     * The queue cap multiplies kilobytes by 1000, so the default 1500 gives 1,500,000 bytes, while
     * the store slice multiplies by 1024, so 200 gives 204,800. Missing keys fall back to these
     * defaults, and both byte filters are rebuilt from the new values.
     */
    @Override
    public void applyConfig(ConfigNode config) {
        diskBackupEnabled = config.getValue("diskBackup", true);

        maxQueueSize = config.getValue("maxDataSizeKBInEventsQueue", 1500) * 1000;
        maxStoreActionSize = config.getValue("maxStoreActionSizeKB", 200) * 1024;

        batchSizeLimit = config.contains("eventsBatchSizeLimitBytes") ?
                BatchLimits.of(config.getValue("eventsBatchSizeLimitBytes", 424288)) :
                BatchLimits.of(424288);

        storeBatch = BatchLimits.of(maxStoreActionSize);
    }
}
