/*
 * Attaches UI context to later events through the shared EventDataStore. Screen, dialog, tilt,
 * backgrounding and interaction events are turned into a context map by buildContextMap and stored
 * under the custom, crashReport and/or rawCapture types, keyed by the event's start time. Payload,
 * crash and custom events later read the entry for their own type at their own start time and set
 * it as their context info, so context must be recorded before the dependent event is processed.
 */
package app.snapshot;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.events.EventTrigger;
import app.events.EventDataStore;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventType;
import app.telemetry.JsonWrapper;
import view.helpers.ViewInfo;

/**
 * Process events carrying context data.
 *
 * Context information is recorded for UI events and attached to payload, crash and custom events.
 */
public class EventContextProcessor extends BaseEventProcessor {

    public final EventDataStore dataStore;

    public EventContextProcessor(EventDataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public ProcessResult processEvent(EventTrigger.EventKind kind, EventInfo eventInfo, ViewSegmentTracker segmentTracker) {
        switch (kind) {
            case AppBackground:
            case Tilt:
            case Activity:
            case Fragment:
            case Dialog:
                // Each put gets a freshly built map, so the stored entries never share one
                // instance; only these screen-level kinds feed custom events.
                dataStore.put(EventType.custom, buildContextMap(eventInfo) , eventInfo.getStartTime());
                dataStore.put(EventType.crashReport, buildContextMap(eventInfo) , eventInfo.getStartTime());
                dataStore.put(EventType.rawCapture, buildContextMap(eventInfo) , eventInfo.getStartTime());
                break;
            case Touch:
            case Key:
            case View:
                // Interaction events supply context to crashes and payloads only, never to custom
                // events.
                dataStore.put(EventType.crashReport, buildContextMap(eventInfo) , eventInfo.getStartTime());
                dataStore.put(EventType.rawCapture, buildContextMap(eventInfo) , eventInfo.getStartTime());
                break;
            case PayLoad:
                // A missing entry leaves the payload's existing context untouched.
                Map<String, Object> contextInfoForPayload = dataStore.get(EventType.rawCapture, eventInfo.getStartTime());
                if (contextInfoForPayload != null) {
                    eventInfo.setContextInfo(new JsonWrapper(contextInfoForPayload));
                }
                break;
            case Crash:
                Map<String, Object> contextInfoForCrash = dataStore.get(EventType.crashReport, eventInfo.getStartTime());
                if (contextInfoForCrash != null) {
                    eventInfo.setContextInfo(new JsonWrapper(contextInfoForCrash));
                }
                break;
            case Custom:
                // Context already set on a custom event is kept; the store is consulted only when
                // none exists.
                if (eventInfo.getContextInfo() == null) {
                    Map<String, Object> contextInfoForCustom = dataStore.get(EventType.custom, eventInfo.getStartTime());
                    if (contextInfoForCustom != null) {
                        eventInfo.setContextInfo(new JsonWrapper(contextInfoForCustom));
                    }
                }
                break;
            default:
                break;
        }
        // Every kind, matched or not, returns Processed, so this processor never discards an
        // event.
        return ProcessResult.Processed;
    }

    /**
     * "action" and "applicationPage" are always written, so getActionType() and getLocatorInfo()
     * must be non-null. View keys appear only for non-empty values, e.g. a view with id "btnOk"
     * and empty text yields componentId but no visualName.
     */
    public final Map<String, Object> buildContextMap(EventInfo info) {
        // create context info based on event info
        Map<String, Object> contextInfo = new HashMap<>();
        contextInfo.put("action", info.getActionType().label);
        contextInfo.put("applicationPage", info.getLocatorInfo().getPrimaryName());

        ViewInfo viewInfo = info.getViewInfo();
        if(viewInfo != null) {
            String componentId = viewInfo.getId();
            if (!TextUtils.isEmpty(componentId)) {
                contextInfo.put("componentId", componentId);
            }

            String visualName = viewInfo.getResolvedText();
            if (!TextUtils.isEmpty(visualName)) {
                contextInfo.put("visualName", visualName);
            }

            String selector = viewInfo.getSelector();
            if (!TextUtils.isEmpty(selector)) {
                contextInfo.put("selector", selector);
            }
        }

        return contextInfo;
    }
}
