/*
 * Keeps two queues of pending events, native and hybrid, which enqueue fills by the parity of each
 * event's sequence number and which drainReadyEvents or drainAllEvents empty into a caller's list
 * sorted by start time. While draining, hybrid gestures take over timing, source and page state
 * from their nearest native counterpart, and that native leaves its queue. Session state lives in
 * sessionActive and lastActivityTime: qualifying enqueued events refresh it, and getId treats a
 * long enough silence as a restart. applyConfig sets the inactivity timeout and whether session
 * activation filters events.
 */
package app.events;

import config.ConfigNode;
import config.ConfigSource;
import app.gesture.ContextInfo;
import app.events2.EventAction;
import app.events2.EventType;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ViewIdProvider;
import app.telemetry.UiEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * This class works with native and hybrid engine to correct the ordering of events, eliminate duplicates by
 * taking the rich content from hybrid events and combine it with the matching native events.
 */
public class EventSynchronizer implements BaseAgent, ConfigSource, ViewIdProvider {
    private static final boolean assertionsOff;
    public static final Logger LOG;
    public static int defaultInactivityMins;
    /**
     * Event types whose events may start or refresh a session while activation is enabled; see
     * shouldStartSession.
     */
    public static final Collection<EventType> sessionTriggerSources;
    /**
     * Actions that never start a session while activation is enabled, even when their event type
     * is in sessionTriggerSources.
     */
    public static final Set<EventAction> ignoredActions;
    public static final Comparator<EventInfo> startTimeComparator;
    /**
     * Scratch list reused by findMatchingNativeEvent to gather candidates; it holds nothing once
     * that method returns normally.
     */
    public final List<EventInfo> matchCandidates = new ArrayList<EventInfo>();
    public boolean sessionActivationEnabled = true;
    /**
     * Starts at construction time and is reset by enqueue for qualifying events and by getId on
     * restart; isSessionExpired measures the silence from it.
     */
    public long lastActivityTime = System.currentTimeMillis();
    /**
     * Minutes of silence after which the session counts as expired; applyConfig replaces it.
     */
    public int inactivityTimeoutMins = defaultInactivityMins;
    /**
     * Events with an even sequence number, in arrival order; draining and hybrid matching remove
     * from here.
     */
    public final BlockingDeque<EventInfo> nativeEvents = new LinkedBlockingDeque<EventInfo>();
    /**
     * Events with an odd sequence number; every drainReadyEvents call leaves it empty.
     */
    public final BlockingDeque<EventInfo> hybridEvents = new LinkedBlockingDeque<EventInfo>();
    /**
     * Set by enqueue for qualifying events and by activateSession, cleared by getId on restart;
     * drainReadyEvents hands over natives-only batches only while it is true.
     */
    public final AtomicBoolean sessionActive = new AtomicBoolean(false);

    static {
        assertionsOff = true;
        LOG = LoggerFactory.getLogger(EventSynchronizer.class);
        defaultInactivityMins = 20;
        sessionTriggerSources = new HashSet<EventType>(Arrays.asList(new EventType[] {
                EventType.clickMap, EventType.userEvent, EventType.domEvent, EventType.crashReport, EventType.deviceStats}));
        ignoredActions = new HashSet<EventAction>(Arrays.asList(new EventAction[] {
                EventAction.Background, EventAction.Tilt, EventAction.PageUnload, EventAction.Activity, EventAction.Back,  EventAction.Alert, EventAction.UnHandledException}));
        // Orders events by ascending start time. Because assertionsOff is set to true, the two
        // null checks never throw, and a null argument fails at getStartTime instead.
        startTimeComparator = (lhs, rhs) -> {
            boolean off = assertionsOff;
            if (!off && lhs == null) {
                throw new AssertionError();
            }
            if (!off && rhs == null) {
                throw new AssertionError();
            }
            return Long.compare(lhs.getStartTime(), rhs.getStartTime());
        };
    }

    /**
     * Adds a fixed 1400 to the page state's byte size, or to zero when there is none: a 600-byte
     * state gives 2000 and a missing one gives 1400.
     */
    public static int estimateSize(EventInfo event) {
        Payload state = event.getPageState();
        int stateSize = 0;
        if (state != null) {
            stateSize = state.getSize();
        }
        stateSize += 1400;
        return stateSize;
    }

    /**
     * Makes dst take src's timing, action, sources and sealed state, and optionally its page
     * state. dst's UiEvent capture is rebuilt after the action is copied, so it carries the new
     * action type and points at dst; sealing only goes from unsealed to sealed, and finish runs
     * only when page state was actually copied.
     */
    public final void copyFields( EventInfo src, EventInfo dst, boolean copyPageState) {
        dst.setStartTime(src.getStartTime());
        dst.setActionType(src.getActionType());
        dst.setEventSource(src.getEventSource());
        dst.setPreviousSource(src.getPreviousSource());
        if (dst.getCapture() instanceof UiEvent) {
            dst.setCapture(UiEvent.toBuilder((UiEvent)dst.getCapture())
                    .withActionType(dst.getActionType())
                    .withEvent(dst)
                    .withSourceEvent(dst)
                    .build());
        }
        if (src.isSealed()) {
            dst.seal();
        }
        if (copyPageState && src.getPageState() != null) {
            dst.setPageState(src.getPageState());
            dst.finish();
        }
    }

    /**
     * Returns the native event with a compatible action whose start time is nearest the hybrid's.
     * On a tie, the one earlier in queue order wins. A hybrid with a negative start time matches
     * none, and natives with a negative start time are never candidates. matchCandidates is reused and emptied before a match is returned.
     */
    public final EventInfo findMatchingNativeEvent( EventInfo event) {
        EventAction eventAction = event.getActionType();
        long eventTime = event.getStartTime();
        if (eventTime < 0L) {
            LOG.log('w', "No start time for hybrid event %s, can't look for matching native event", new Object[] {
                    event
            });
            return null;
        }
        eventTime = event.getStartTime();
        EventInfo closest;
        // Natives whose action typesMatch rejects are skipped before the start-time check, so only
        // compatible natives are warned about.
        for (EventInfo nativeEvent : this.nativeEvents) {
            if (!typesMatch(eventAction, nativeEvent.getActionType())) {
                continue;
            }
            if (nativeEvent.getStartTime() < 0L) {
                LOG.log('w', "No start time for native event %s, can't be used for matching to hybrid event", new Object[] {
                        nativeEvent
                });
            }
            else {
                this.matchCandidates.add(nativeEvent);
            }
        }
        if (matchCandidates.isEmpty()) {
            return null;
        }
        closest = this.matchCandidates.get(0);
        // Example: a Tap hybrid at 1000 ms with Tap or LongPress natives at 940 and 1070 picks
        // 940, which is 60 ms away against 70.
        for (int i = 1; i < this.matchCandidates.size(); ++i) {
            EventInfo e = this.matchCandidates.get(i);
            if (Math.abs(eventTime - e.getStartTime()) < Math.abs(eventTime - closest.getStartTime())) {
                closest = e;
            }
        }
        // Emptied so the next call starts without leftover candidates.
        this.matchCandidates.clear();
        return closest;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public final boolean hasNoEvents() {
        return this.nativeEvents.isEmpty() && this.hybridEvents.isEmpty();
    }

    public final boolean hasOnlyNativeEvents() {
        return this.hybridEvents.isEmpty() && !this.nativeEvents.isEmpty();
    }

    public boolean isSessionExpired() {
        long inactivityInterval;
        inactivityInterval = System.currentTimeMillis() - getLastActivityTime();
        // With the default 20 minutes the limit is 1,200,000 ms, and reaching it exactly already
        // counts as expired.
        return inactivityInterval >= TimeUnit.MINUTES.toMillis(inactivityTimeoutMins);
    }

    @Override
    public void activateSession() {
        this.sessionActive.set(true);
    }

    /**
     * Returns 1 and restarts the session when it has expired, otherwise 0. On restart natives are
     * dropped only if the session was inactive, which is read before sessionActive is cleared; the
     * activity time is reset, so later calls return 0 until another full timeout passes.
     */
    @Override
    public int getId() {
        if (isSessionExpired()) {
            LOG.log('w', "Restarting session after %d minutes of inactivity", new Object[] {
                    this.inactivityTimeoutMins
            });
            if (!isSessionActive()) {
                this.nativeEvents.clear();
            }
            this.lastActivityTime = System.currentTimeMillis();
            this.sessionActive.set(false);
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public int getPendingBytes() {
        // Measured in estimated bytes, not events; getPendingEventCount counts events.
        return estimateQueueSize(this.hybridEvents) + estimateQueueSize(this.nativeEvents);
    }

    @Override
    public void enqueue( EventInfo event) {
        boolean isHybrid;
        // A qualifying event both refreshes the activity time and activates the session before it
        // is queued.
        if (shouldStartSession(event)) {
            this.lastActivityTime = System.currentTimeMillis();
            sessionActive.set(true);
        }
        // The low bit of the sequence picks the queue: 5 goes to hybridEvents and 6 to
        // nativeEvents.
        isHybrid = 1 == (event.getSequence() & 0x1);
        if (isHybrid) {
            this.hybridEvents.offer(event);
        }
        else {
            this.nativeEvents.offer(event);
        }
    }

    /**
     * Sums estimateSize over the queue's current contents; an empty queue gives 0.
     */
    public int estimateQueueSize( BlockingDeque<EventInfo> eventQueue) {
        int totalSize = 0;
        for (EventInfo event : eventQueue) {
            totalSize += estimateSize(event);
        }
        return totalSize;
    }

    public final boolean isZoomOrScroll( EventAction eventAction) {
        return EventAction.ZoomIn == eventAction || EventAction.ZoomOut == eventAction || EventAction.Scroll == eventAction;
    }

    @Override
    public boolean isSessionActive() {
        return this.sessionActive.get();
    }

    public final boolean typesMatch(EventAction hybridType, EventAction nativeType) {
        // Matching is one-way: a Tap hybrid accepts a LongPress native, but a LongPress hybrid
        // accepts only LongPress.
        return hybridType == nativeType || hybridType == EventAction.Tap && nativeType == EventAction.LongPress;
    }

    public final int readInactivityTimeout( ConfigNode config) {
        Integer configured = config.getOrDefault("sessionInactivityTimeInMins", defaultInactivityMins);
        int timeout = configured;
        // A zero or negative setting falls back to defaultInactivityMins, so 0 yields 20.
        if (timeout <= 0) {
            LOG.log('d', "invalid value %d returning default value %d", new Object[] {
                    configured, defaultInactivityMins
            });
            timeout = defaultInactivityMins;
        }
        return timeout;
    }

    /**
     * Sorts eventList by start time and pulls out each SetText event. When the nearest earlier
     * gesture or Back event starts at most 500 ms before it, the SetText is restamped 10 ms ahead
     * of that event; then all pulled events go back in and the list is sorted again. Example: a
     * SetText at 1300 after a Tap at 1000 becomes 990 and sorts in front of the Tap, while after a
     * Tap at 700 it keeps 1300.
     */
    public final void mergeSetTextEvents(List<EventInfo> eventList) {
        HashSet<EventInfo> setTextEvents;
        Collections.sort(eventList, startTimeComparator);
        ListIterator<EventInfo> listIterator = eventList.listIterator();
        setTextEvents = null;
        while (listIterator.hasNext()) {
            EventInfo setTextEvent = listIterator.next();
            if (EventAction.SetText != setTextEvent.getActionType()  || !listIterator.hasPrevious()) {
                continue;
            }

            if (null == setTextEvents) {
                setTextEvents = new HashSet<>();
            }

            listIterator.remove();
            setTextEvents.add(setTextEvent);
            // move the text change just before the gesture that preceded it within 500 ms
            while (listIterator.hasPrevious()) {
                EventInfo clickEvent = listIterator.previous();
                long clickTime = clickEvent.getStartTime();
                if (!isSyncTrigger(clickEvent) || setTextEvent.getStartTime() > clickTime + 500L) {
                    continue;
                }
                setTextEvent.setStartTime(clickEvent.getStartTime() - 10L);
                // After this backward walk the cursor sits before the matched event, or at the
                // list head when none matched, so the outer loop rescans those events; removed
                // SetText entries are not met again, which lets the loop end.
                break;
            }
        }
        // Pulled events return only now, so their restamped start times decide their place in the
        // final sort.
        if (null != setTextEvents && !setTextEvents.isEmpty()) {
            eventList.addAll(setTextEvents);
            Collections.sort(eventList, startTimeComparator);
        }
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.SUPPORTED_KEYS;
    }

    /**
     * Hands events over as drainReadyEvents does, then clears whatever is still queued.
     */
    @Override
    public void drainAllEvents(List<EventInfo> events) {
        drainReadyEvents(events);
        if (!this.hasNoEvents()) {
            LOG.log('w', "synchronizer contains %d unsynced events which will be cleared due to hard reset request", new Object[] {
                    this.getPendingEventCount()
            });
            this.nativeEvents.clear();
            this.hybridEvents.clear();
        }
    }

    /**
     * Appends ready events to the caller's list, which ends sorted by start time. With no hybrids
     * pending, all natives move only while the session is active and the list then goes through
     * mergeSetTextEvents; otherwise natives are split and hybrids matched as below.
     */
    @Override
    public void drainReadyEvents(List<EventInfo> events) {
        if (this.hasNoEvents()) {
            return;
        }
        if (this.hasOnlyNativeEvents()) {
            int nativeEventCount = nativeEvents.size();
            int transferredCount = 0;
            if (this.isSessionActive()) {
                transferredCount = nativeEvents.drainTo(events);
            }
            mergeSetTextEvents(events);
            if (events.size() < transferredCount) {
                LOG.log('w', "Drained %d events out of %d from native collection array", new Object[] { transferredCount, nativeEventCount});
            }
            return;
        }
        // Natives that are not strippable gestures, plus every zoom or scroll, go out directly;
        // strippable gestures stay queued as match candidates, and any that no hybrid claims
        // remain for a later drain.
        for (EventInfo eventObj : this.nativeEvents) {
            if (!this.isStrippableNative(eventObj) || this.isZoomOrScroll(eventObj.getActionType())) {
                events.add(eventObj);
            }
        }
        if (events.size() > 0) {
            this.nativeEvents.removeAll(events);
        }
        // hybrid gestures take over timing and state of the closest native event of the same action
        for (EventInfo hybrid : this.hybridEvents) {
            switch (hybrid.getActionType()) {
                // Activity, NonNative and SetText hybrids pass through unchanged.
                case Activity:
                case NonNative:
                case SetText:
                    break;
                case Tap:
                case Swipe:
                case LongPress:
                case ZoomIn:
                case ZoomOut: {
                    EventInfo nativeEvent = this.findMatchingNativeEvent(hybrid);
                    if (nativeEvent != null) {
                        // The matched native leaves the queue so that no later hybrid can claim it
                        // too.
                        this.nativeEvents.remove(nativeEvent);
                        ContextInfo contextInfo = hybrid.getTouchInfo();
                        // Page state comes from the native unless the hybrid's touch info says it
                        // has its own.
                        boolean copyPageState = contextInfo == null || !contextInfo.hasOwnPageState();
                        copyFields(nativeEvent, hybrid, copyPageState);
                        break;
                    }
                    LOG.log('w', "Could not sync hybrid event %s with any currently available native event", new Object[] {
                            hybrid
                    });
                    // An unmatched gesture hybrid, like any action not listed, is not added and is
                    // then discarded by the clear below.
                    continue;
                }
                default:
                    continue;
            }
            events.add(hybrid);
        }
        this.hybridEvents.clear();
        // Sorting last interleaves the passed-through natives and merged hybrids by start time.
        Collections.sort(events, startTimeComparator);
    }

    /**
     * With activation disabled every event qualifies. Otherwise its type must be in
     * sessionTriggerSources and its action outside ignoredActions, so a Tap from a clickMap event
     * qualifies and a Background action never does.
     */
    public final boolean shouldStartSession(EventInfo event) {
        boolean shouldStart = true;
        if (!this.sessionActivationEnabled) {
            return true;
        }
        if (!sessionTriggerSources.contains(event.getType()) || ignoredActions.contains(event.getActionType())) {
            shouldStart = false;
        }
        return shouldStart;
    }

    @Override
    public void applyConfig( ConfigNode config) {
        // When sessionActivationEnabled is absent, activation stays on.
        this.inactivityTimeoutMins = this.readInactivityTimeout(config);
        this.sessionActivationEnabled = config.getOrDefault("sessionActivationEnabled", Boolean.TRUE).booleanValue();
    }

    public final boolean isStrippableNative( EventInfo event) {
        // Bits 1 and 2 of the sequence must both be set and the action must be a gesture:
        // sequences 6 and 7 pass the mask, while 4 and 2 do not.
        return (event.getSequence() & 0x6) == 6 && EventAction.isGesture(event.getActionType());
    }

    public int getPendingEventCount() {
        int hybridEventCount = this.hybridEvents.size();
        int nativeEventCount = this.nativeEvents.size();
        return hybridEventCount + nativeEventCount;
    }

    public final boolean isSyncTrigger(EventInfo event) {
        // Gestures and Back are the events that mergeSetTextEvents may move a SetText in front of.
        EventAction eventType = event.getActionType();
        return EventAction.isGesture(eventType) || EventAction.Back == eventType;
    }
}
