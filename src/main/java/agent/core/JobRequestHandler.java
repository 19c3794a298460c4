/*
 * Serves work requests that arrive as a data map from a job service. init must run first: it
 * records whether the handler runs in another process, and in that case, or when ContextHolder has
 * lost its context, it restores the context and the stored configuration. handleRequest parses the
 * map into a ServiceRequest, collects the receiver and agent metadata, and runs the request
 * through SessionService with event filters built from config. It answers through sendResult with
 * the result and the current session tokens and id. Depending on the action id, events come from
 * the map's parcelables, the event database or a static pending list.
 */
package agent.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.store.EventDatabase;
import analytics.store.EventStoreFactory;
import app.events.BaseEvent;
import app.events.Event;
import app.events.EventFilterFactory;
import app.events.ParcelableEvent;
import app.report.EventManager;
import app.report.ServiceMetaConfig;
import app.report.ServiceRequest;
import app.report.SessionService;
import app.telemetry2.CollectionUtils;
import app.telemetry2.CommonUtils;
import app.telemetry2.PreferenceStore;
import logging.Logger;
import logging.LoggerFactory;
import config.ConfigNode;
import config.SessionConfigManager;
import results.RequestResult;

/**
 * This class is responsible for handling job requests from the job service.
 */
public class JobRequestHandler {
    public static final Logger LOG = LoggerFactory.getLogger(JobRequestHandler.class);

    /**
     * Held weakly, so it can be cleared at any time; init, getEventDatabase and loadStoredConfig
     * read it on each use.
     */
    public WeakReference<Context> contextRef;
    public SessionService agentHelper;
    public boolean otherProcess = false;
    /**
     * Set by init and checked by handleRequest before any request is executed.
     */
    public boolean initialized = false;
    public Class contextClass;

    public JobRequestHandler(Context context) {
        if (context != null) {
            this.contextRef = new WeakReference<>(context);
            this.agentHelper = new SessionService(context);
            this.contextClass = context.getClass();
        }
    }

    /**
     * Copies each entry as a string extra; an empty map gives an empty Bundle.
     */
    public static Bundle toBundle(Map<String, String> tokens) {
        Bundle retval = new Bundle();
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            retval.putString(entry.getKey(), entry.getValue());
        }
        return retval;
    }

    /**
     * Accepts a bare BaseEvent or unwraps a ParcelableEvent. Any other parcelable, or null, gives
     * null.
     */
    public static BaseEvent toEvent(Parcelable item) {
        if (item instanceof BaseEvent) {
            return (BaseEvent) item;
        } else if (item instanceof ParcelableEvent) {
            return ((ParcelableEvent) item).getEvent();
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty list when no database can be opened, and parseRequest then
     * adds no events.
     */
    public final List<Event> fetchEvents(String sessionId, List<Integer> eventIds) {
        List<Event> events = null;
        if (getEventDatabase() != null) {
            events = (List) getEventDatabase().getEventsByIds(sessionId, eventIds);
        }
        return events;
    }

    public EventDatabase eventDatabase;

    /**
     * Created once on first use and cached. While the context is gone it returns null and tries
     * again on the next call.
     */
    public final EventDatabase getEventDatabase() {
        Context context = contextRef.get();
        if ((eventDatabase == null) && (context != null)) {
            eventDatabase = new EventStoreFactory(context).createStore();
        }
        return eventDatabase;
    }

    public void sendResult(ResultReceiver resultReceiver, RequestResult result,
                    Map<String, String> sessionTokens,
                    Map<String, String> additionalTokens, String clientSideSessionId, int requestId) {
        // Nothing is sent unless there is both a receiver and a result.
        if ((resultReceiver != null) && (result != null)) {
            Bundle resultBundle = new Bundle();
            resultBundle.putBoolean("result", result.isSuccess());
            // The breach key is added only when true, so a receiver must treat its absence as
            // false.
            if (result.isSecurityBreach()) {
                resultBundle.putBoolean("securityBreach", true);
            }
            resultBundle.putInt("completedEvents", result.getCompletedEvents());
            resultBundle.putInt("duration", result.getDuration());
            resultBundle.putInt("size", result.getSize());
            // Echoes the action id; handleRequest passes -1 when parsing failed.
            resultBundle.putInt("Request", requestId);
            // The token bundles, clse and customData are present only when non-empty.
            if ((sessionTokens != null) && !sessionTokens.isEmpty()) {
                resultBundle.putBundle("token", toBundle(sessionTokens));
            }
            if ((additionalTokens != null) && !additionalTokens.isEmpty()) {
                resultBundle.putBundle("additionalToken", toBundle(additionalTokens));
            }
            if (!TextUtils.isEmpty(clientSideSessionId)) {
                resultBundle.putString("clse", clientSideSessionId);
            }
            String customData = result.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                resultBundle.putString("customData", customData);
            }

            resultReceiver.send(85492, resultBundle);
        } else {
            LOG.log('e', "Can't send result response resultReceiver is NULL ");
        }
    }

    @SuppressWarnings("unchecked")
    public ServiceRequest<BaseEvent> parseRequest(Map<String, Object> dataMap) {

        ServiceRequest<BaseEvent> retval = null;

        // A missing Request entry becomes -1. That value matches none of the branches below, so
        // the result is a request with an empty event list.
        Integer action = (Integer) dataMap.get("Request");
        int actionId = (action != null) ? action : -1;
        List events;
        // Action 2 builds a request with no event list at all, unlike the other actions, which
        // always carry a list.
        if (actionId == 2) {
            // no event extraction is to happen at this point
            retval = new ServiceRequest<>(2);
        } else {
            events = new ArrayList<>();

            if (actionId == 0) {
                // get events
                Object eventsValue = dataMap.get("events");
                // Each element goes through toEvent, so parcelables of other types enter the list
                // as null entries.
                if (eventsValue instanceof List<?>) {
                    List<Parcelable> parcelables = (List<Parcelable>) eventsValue;
                    for (Parcelable parcelable : parcelables) {
                        events.add(toEvent(parcelable));
                    }
                }
            } else if (actionId == 1) {
                // Action 1 needs a non-empty event_ids list and a String session id. Any gap
                // returns null, which handleRequest answers with FAILED.
                Object processedEventIds = dataMap.get("event_ids");
                if (processedEventIds instanceof List) {
                    List<Integer> eventIds = (List<Integer>) processedEventIds;
                    if (!eventIds.isEmpty()) {
                        Object sessionIdObj = dataMap.get("session");
                        if (sessionIdObj instanceof String) {

                            String sessionId = (String) sessionIdObj;

                            // If no database is available, the ids are skipped and the request
                            // goes on with an empty list.
                            List<Event> foundEvents = fetchEvents(sessionId, eventIds);
                            if (foundEvents != null) {
                                events.addAll(foundEvents);
                            }

                        } else {
                            LOG.log('w', "can't work with empty sessionId");
                            return null;
                        }
                    } else {
                        LOG.log('w', "can't work with empty eventIds");
                        return null;
                    }
                } else {
                    LOG.log('w', "can't work with empty eventIds");
                    return null;
                }
            }
            else if (actionId == 5) {

                try {
                    // Action 5 drains the static pending list. Clearing it in finally empties it
                    // even when addAll throws, so the same items are never handed out twice.
                    List<BaseEvent> inMemoryEvents = ServiceRequest.pendingItems;
                    if (inMemoryEvents != null)
                        events.addAll(inMemoryEvents);
                } finally {
                    ServiceRequest.pendingItems = null; // ensure no garbage will be left here
                }
            }

            retval = new ServiceRequest<>(actionId, events);
        }
        return retval;
    }

    /**
     * Leaves initialized false when the context is gone or any step throws, and handleRequest then
     * refuses to execute requests.
     */
    public void init() {
        try {
            Context context = this.contextRef.get();
            if (context != null) {

                LOG.log('d', "%s Init", getClass().getSimpleName());

                ServiceMetaConfig config = new ServiceMetaConfig(context, this.contextClass,
                        new HashMap<>(), null);
                this.otherProcess = config.isOtherProcess();
                // In the main process with a live context, the stored configuration is not
                // reloaded.
                if (this.otherProcess || ContextHolder.isContextLost()) {
                    ContextHolder.setContext(context);
                    loadStoredConfig();
                }

                LOG.log('d', "%s init successfully", getClass().getSimpleName());
                initialized = true;
            } else {

                LOG.log('d', "Failed init %s, context is null", getClass().getSimpleName());
                initialized = false;
            }
        } catch (Exception e) {
            LOG.logException('e', "Failed init %s", e, getClass().getSimpleName());
            initialized = false;
        }
    }

    /**
     * Failures found along the way are answered with FAILED through sendResult rather than
     * rethrown. A parse failure reports action -1, an action 1 with nothing to load action 1.
     */
    public void handleRequest(Map<String, Object> dataMap) {
        RequestResult result;
        ServiceRequest<BaseEvent> request = null;
        ResultReceiver receiver = null;
        try {
            // Read first so the failure branches below can still reply. If getValue throws, the
            // receiver stays null and sendResult only logs.
            receiver = CollectionUtils.getValue(dataMap, "receiver", null);
            request = parseRequest(dataMap);
            if (request == null) {
                // action 1 without event ids or session: nothing to perform, the action fails
                sendResult(receiver, RequestResult.FAILED, agentHelper.getSessionTokens(),
                        agentHelper.getBackupTokens(), agentHelper.getSessionId(), (Integer) dataMap.get("Request"));
                return;
            }

        } catch (Exception t) {
            LOG.logException('e', "Failed parsing work request using dataMap %s", t,
                    CommonUtils.mapToString(dataMap));
            result = RequestResult.FAILED;
            // the request could not be parsed, so no action id is known
            sendResult(receiver, result, agentHelper.getSessionTokens(),
                    agentHelper.getBackupTokens(), agentHelper.getSessionId(), -1);
            return;
        }

        EventManager.RequestData appData = null;
        try {
            appData = CollectionUtils.getValue(dataMap, "agentMetadata", null);
        } catch (Exception t) {
            LOG.logException('e', "Exception when trying to parse dataMap %s", t,
                    CommonUtils.mapToString(dataMap));
        }
        // A missing receiver still reaches sendResult, which only logs in that case.
        if ((appData == null) || (receiver == null)) {
            LOG.log('e', "cant parse agent metadata and resultReceiver using dataMap %s",
                    CommonUtils.mapToString(dataMap));
            result = RequestResult.FAILED;
            sendResult(receiver, result, agentHelper.getSessionTokens(),
                    agentHelper.getBackupTokens(),
                    agentHelper.getSessionId(), request.getActionId());
            return;
        }
        try {
            // Checked only after parsing, so an uninitialized handler still consumes action 5's
            // pending items before failing.
            if (!initialized) {
                LOG.log('w', "Nimbus Job initialization process failed aborting service request...");
                sendResult(receiver, RequestResult.FAILED,
                        agentHelper.getSessionTokens(), agentHelper.getBackupTokens(),
                        agentHelper.getSessionId(), request.getActionId());
                return;
            }
            // Config entry 11 is cast to ConfigNode to build the filters applied while the request
            // runs.
            EventFilterFactory filters = EventFilterFactory.create(
                    (ConfigNode) agentHelper.getConfig(11));
            result = agentHelper.executeRequest(request, appData, filters);
            sendResult(receiver, result, agentHelper.getSessionTokens(),
                    agentHelper.getBackupTokens(),
                    agentHelper.getSessionId(), request.getActionId());
        } catch (Exception e) {
            // Any exception during execution still produces a FAILED reply that carries the parsed
            // action id.
            LOG.logException('e', "Exception when trying to perform action %s", e,
                    request.getActionId());
            result = RequestResult.FAILED;
            sendResult(receiver, result, agentHelper.getSessionTokens(),
                    agentHelper.getBackupTokens(),
                    agentHelper.getSessionId(), request.getActionId());
        }
    }

    public boolean isOtherProcess() {
        return otherProcess;
    }

    public final void loadStoredConfig() {
        LOG.log('i', "Creating user configuration from storage");

        try {
            Context context = this.contextRef.get();
            if (context != null) {
                // Reads the saved configuration string from preferences; an empty or missing value
                // keeps the defaults.
                String storedConf = new PreferenceStore(context).getString("soltefen_configuration", null);

                if (!TextUtils.isEmpty(storedConf)) {
                    new SessionConfigManager().loadConfiguration(storedConf, 1);
                } else {
                    LOG.log('w', "No Configuration on preference storage, using default.");
                }
            } else {
                LOG.log('w', "context is null, using default config.");
            }
        } catch (Exception e) {
            // Errors here are only logged, so init still completes and marks the handler
            // initialized.
            LOG.log('e', "Exception %s when building configuration, using default config", e.getMessage());
        }
    }

}
