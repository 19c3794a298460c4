/*
 * Sends event requests through a swappable transport and delivers each reply to the callback
 * registered for that request's id. The constructor starts a ServiceThread; once its looper is
 * ready it calls onLooperAttached, which creates the ResultReceiver that every later request
 * carries. requestEvents and sendBatch claim a slot in pendingCallbacks, build the request with
 * newRequest and pass it to dispatch. The reply arrives in ResultCallback.onReceiveResult on the
 * service thread, which applies tokens and config version changes before it empties the slot and
 * invokes the callback. applyConfig swaps the transport and RPC mode, and stop tears down the
 * thread, the receiver and all pending callbacks.
 */
package app.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import config.ConfigNode;
import config.ConfigSource;
import app.events.BaseEvent;
import app.events.EventImpl;
import app.events.ParcelableEvent;
import app.errors.TaskException;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ConfigManager;
import app.monitor.ManagedComponent;
import app.telemetry.DeviceInfo;
import app.overlay.PluginRegistry;
import app.tasks.TaskScheduler;
import app.telemetry2.UrlUtils;
import agent.core.CallbackForwarder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Sends requests through a PluginApi.Launcher and routes their results back through a ResultReceiver
 * that runs on its own handler thread. The request id indexes pendingCallbacks, so each id has at
 * most one outstanding callback at a time.
 */
public class ReportService implements EventManager, EventManager.ErrorHandler, ManagedComponent, ConfigSource {

    public static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    public final ConfigManager configManager;
    public final DeviceInfo deviceInfo;
    public final CallbackForwarder callbackForwarder;
    public final ElementFilter securityHandler;
    public final Context context;
    public final EventManager.RequestData agent;
    public final TransportProvider provider;
    /**
     * One slot per request id; a slot is filled by registerCallback and emptied by a reply, a send
     * failure, a security breach or stop.
     */
    public final AtomicReferenceArray<EventManager.ResultCallback> pendingCallbacks;
    /**
     * Stays null until the service thread's looper is attached, so isEnabled is false until then
     * and requests built earlier carry a null receiver.
     */
    public ResultReceiver resultReceiver;
    public ServiceThread serviceThread;
    /**
     * Re-read from the provider on every applyConfig, so later requests use whatever transport the
     * provider returns at that point.
     */
    public PluginApi.Launcher transport;
    public Consumer<String> clseCallback;
    /**
     * Chooses the batch id in sendBatch: 0 sends the events inside the request, while 5 hands them
     * over through ServiceRequest.pendingItems.
     */
    public boolean useRpc = true;

    public ReportService(Context context, EventManager.RequestData agent, TransportProvider provider, ConfigManager configManager,
                  DeviceInfo deviceInfo, TaskScheduler taskScheduler, CallbackForwarder callbackForwarder, ElementFilter securityHandler) {
        this.context = context;
        this.agent = agent;
        // The ids used here (0, 1 and 5) must be below this length, because AtomicReferenceArray
        // rejects out-of-range indexes.
        this.pendingCallbacks = new AtomicReferenceArray<EventManager.ResultCallback>(EVENT_NAMES.length);
        this.provider = provider;
        this.transport = provider.getRequestTransport();
        this.configManager = configManager;
        this.deviceInfo = deviceInfo;
        this.callbackForwarder = callbackForwarder;
        this.securityHandler = securityHandler;

        // The thread starts at once; it later reports back to this object through either
        // onLooperAttached or onError.
        serviceThread = new ServiceThread(taskScheduler);
        serviceThread.start(this);
    }

    @Override
    public boolean isEnabled() {
        return resultReceiver != null;
    }

    @Override
    public void stop() {
        if (serviceThread != null) {
            serviceThread.quit();
        }

        // Pending callbacks are dropped without onFailure being called, so their owners get no
        // answer, and any id can be registered again afterwards.
        for (int i = 0; i < pendingCallbacks.length(); i++) {
            pendingCallbacks.set(i, null);
        }

        resultReceiver = null;
    }

    @Override
    public void start() {
    }

    @Override
    public void onError(Throwable error) {
        // Called by ServiceThread when the looper times out or comes back null; the failure also
        // goes to callbackForwarder as a session failure.
        LOGGER.log('s', error.getMessage());
        callbackForwarder.onSessionFailed(error);
    }

    @Override
    public boolean isPending(int id) {
        return this.pendingCallbacks.get(id) != null;
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.CONFIG_IDS;
    }

    @Override
    public void onLooperAttached(Looper looper) {
        // Runs on the service thread, so every result is handled on that thread's Handler and
        // never on the caller's thread.
        resultReceiver = new ResultCallback(new Handler(looper));
    }

    @Override
    public void setSettings(PluginRegistry config) {
    }

    @Override
    public void requestEvents(List<Integer> events, String sessionId, EventManager.ResultCallback callback) {
        // Uses id 1; a second call made while an earlier id-1 callback is still pending throws
        // RejectedExecutionException before anything is sent.
        registerCallback(1, callback);
        PluginApi.LaunchArgs<?> request = newRequest(1);
        request.putIntegerList("event_ids", new ArrayList<Integer>(events));
        request.putString("session", sessionId);
        dispatch(1, request);
    }

    @Override
    public void sendBatch(List<? extends BaseEvent> events, EventManager.ResultCallback callback) {
        // For example, with useRpc true the batch goes out as id 0 with its events parceled into
        // the request; with useRpc false it goes out as id 5.
        int id = useRpc ? 0 : 5;
        registerCallback(id, callback);
        PluginApi.LaunchArgs<?> request = newRequest(id);
        // Every event is flagged with the same value, which is true only when the agent reports a
        // non-null SDK version.
        boolean useCls = (agent.getSdkVersion() != null);
        for (BaseEvent event : events) {
            event.setBatchState(useCls);
        }
        if (id == 0) {
            request.putParcelableList("events", toParcelables(events));
        } else {
            // without RPC the batch is handed over through a static field instead of the request
            ServiceRequest.pendingItems = events;
        }
        dispatch(id, request);
    }

    /**
     * A null callback claims no slot, so the request still goes out but nobody is told of its
     * result. compareAndSet succeeds only on an empty slot; for example, two sendBatch calls with
     * callbacks before the first reply make the second one throw.
     */
    public void registerCallback(int id, EventManager.ResultCallback callback) {
        if (callback == null) {
            return;
        }
        if (!pendingCallbacks.compareAndSet(id, null, callback)) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", id));
        }
    }

    public PluginApi.LaunchArgs<?> newRequest(int id) {
        PluginApi.LaunchArgs<?> request = transport.createRequest(context);
        request.putInt("Request", id);
        request.putParcelable("receiver", resultReceiver);
        request.putParcelable("agentMetadata", (Parcelable) agent);
        return request;
    }

    /**
     * A failed send is not rethrown; instead the slot is emptied and the callback gets onFailure.
     * Because getAndSet is used both here and in onReceiveResult, at most one of the two paths
     * receives the callback.
     */
    public void dispatch(int responseCallbackId, PluginApi.LaunchArgs<?> request) {
        try {
            transport.send(context, request);
        } catch (Exception e) {
            final EventManager.ResultCallback serviceCallback = pendingCallbacks.getAndSet(responseCallbackId, null);
            if (serviceCallback != null) {
                serviceCallback.onFailure(e);
            }
        }
    }

    /**
     * The caller later adds this same map as metadata, so removing the key keeps it out of that
     * metadata when the version has changed. For example, a token of "7" with a stored version of
     * "6" removes the key, triggers a config update and stores "7". An empty value or "0" leaves
     * the map untouched.
     */
    public void stripConfigVersion(Map<String, String> token) {
        String cfgVersion = token.get("_cls_cfgver");
        if (isVersionChanged(cfgVersion)) {
            token.remove("_cls_cfgver");
            configManager.getConfigUpdater().update();
            deviceInfo.configVersion = cfgVersion;
        }
    }

    /**
     * Empty and "0" never count as a change; any other value counts when the device asks for a
     * refresh or the stored version differs.
     */
    public boolean isVersionChanged(String cfgVersion) {
        return !TextUtils.isEmpty(cfgVersion)
                && !"0".equals(cfgVersion)
                && (deviceInfo.shouldRefreshConfig() || !deviceInfo.getConfigVersion().equals(cfgVersion));
    }

    public void setClseCallback(Consumer<String> clseCallback) {
        this.clseCallback = clseCallback;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        transport = provider.getRequestTransport();
        useRpc = config.getOrDefault("useRpc", Boolean.TRUE) || provider.isRpcForced();
        String additionalUrl = null;
        // The extra report URL applies only to config version 1 and only without RPC. An absent
        // "reportUrl" clears the report URL with null. An invalid one leaves it unchanged.
        if (config.getVersion() == 1) {
            if (!useRpc) {
                ConfigNode additionalUrlConfig = config.getChild("additionalReportUrl");
                if (additionalUrlConfig.has("reportUrl")) {
                    additionalUrl = (String) additionalUrlConfig.getValue("reportUrl");
                    if (UrlUtils.isValidUrl(additionalUrl)) {
                        // When a cuid is present it is joined onto the valid URL before the agent
                        // receives it.
                        String cuid = (String) additionalUrlConfig.getValue("cuid");
                        if (cuid != null) {
                            additionalUrl = UrlUtils.join(additionalUrl, cuid);
                        }
                        agent.setReportUrl(additionalUrl);
                    } else {
                        LOGGER.log('w', "Received invalid url %s for additionalReportUrl config. ignoring...", additionalUrl);
                    }
                } else {
                    agent.setReportUrl(additionalUrl);
                }
            } else {
                LOGGER.log('w', "additional host reporting is not permitted when useRpc is set to true");
            }
        } else if (config.getOrDefault("disableAdditionalReportUrl", Boolean.FALSE)) {
            agent.setReportUrl(additionalUrl);
        }
    }

    /**
     * A HandlerThread whose looper preparation is guarded by a 10000 ms LooperTimer task.
     */
    public static class ServiceThread extends HandlerThread {

        public static final Logger LOGGER = LoggerFactory.getLogger(ServiceThread.class);

        public final TaskScheduler schedulerRef;

        public EventManager.ErrorHandler listener;

        public long startTime;

        public ServiceThread(TaskScheduler scheduler) {
            super("AnalyticsService.Handler");
            this.schedulerRef = scheduler;
        }

        /**
         * Runs only if the scheduler fires the LooperTimer task before onLooperPrepared cancels
         * it.
         */
        public void onLooperTimeout() {
            listener.onError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
        }

        /**
         * The listener and timer are set before super.start, because onLooperPrepared runs on the
         * new thread and depends on both.
         */
        public void start(EventManager.ErrorHandler listener) {
            this.listener = listener;
            startTime = System.currentTimeMillis();
            scheduleTimeout();
            super.start();
        }

        public void scheduleTimeout() {
            try {
                schedulerRef.scheduleAfter(this::onLooperTimeout,
                        TaskScheduler.TaskType.LooperTimer,
                        true,
                        10000L);
            } catch (TaskException e) {
                // If the timer cannot be registered, the failure is reported right away, yet the
                // thread still starts and may later attach its looper.
                LOGGER.logException('e',
                        "Exception when attempting to register Task HandlerThread preparation timeout",
                        e);
                listener.onError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
            }
        }

        @Override
        public void onLooperPrepared() {
            // Cancelling first keeps the timer from reporting a timeout after preparation has
            // already finished.
            schedulerRef.cancelTask(TaskScheduler.TaskType.LooperTimer);
            //Calculate run time
            long prepDuration = System.currentTimeMillis() - startTime;
            LOGGER.log('d', "Looper preparation duration: %s ms", prepDuration);
            Looper threadLooper = getLooper();
            if (threadLooper == null) {
                listener.onError(new Throwable("Initializing ServiceReceiver failed, Looper returned as NULL!"));
            } else {
                listener.onLooperAttached(threadLooper);
            }
        }
    }

    /**
     * Receives replies for every request built by newRequest, and runs on the service thread's
     * Handler.
     */
    public class ResultCallback extends ResultReceiver {
        public ResultCallback(Handler handler) {
            super(handler);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceiveResult(final int code, Bundle bundle) {
            // Results with any other code are ignored, which leaves their callback pending.
            if (85492 != code) {
                return;
            }

            // This is the id that newRequest put under "Request", and it selects which slot to
            // answer.
            int resultCode = bundle.getInt("Request", -1);

            // On a breach the handler is told when present, and the callback is dropped without
            // being called; token processing below still runs.
            if (bundle.getBoolean("securityBreach", false)) {
                if (getSecurityHandler(ReportService.this) != null) {
                    securityHandler.onSecurityBreach();
                }

                pendingCallbacks.getAndSet(resultCode, null);
            }

            // The tokens are copied into a map, the config version is checked and possibly
            // removed, and only then is the map added to the agent's metadata with the flag true.
            Bundle token = bundle.getBundle("token");
            if (token != null) {
                Map<String, String> generatedTokens = new HashMap<>();
                for (String key : token.keySet()) {
                    generatedTokens.put(key, token.getString(key));
                }
                if (!generatedTokens.isEmpty()) {
                    processConfigVersion(ReportService.this, generatedTokens);
                }
                ((Request.Data) ReportService.getAgent(ReportService.this)).addMetadata(generatedTokens, true);
            }

            // Additional tokens skip the config version check and are added with the flag false.
            Bundle additionalToken = bundle.getBundle("additionalToken");
            if (additionalToken != null) {
                Map<String, String> additionalTokens = new HashMap<>();
                for (String key : additionalToken.keySet()) {
                    additionalTokens.put(key, additionalToken.getString(key));
                }
                ((Request.Data) ReportService.getAgent(ReportService.this)).addMetadata(additionalTokens, false);
            }

            // The token is set before the optional callback runs; exceptions from that callback
            // are logged so the reply still reaches the pending callback.
            String clse = bundle.getString("clse");
            if (!TextUtils.isEmpty(clse)) {
                ReportService.getAgent(ReportService.this).setToken(clse);
                if (clseCallback != null) {
                    try {
                        clseCallback.accept(clse);
                    } catch (Exception e) {
                        LOGGER.logException('e', "error calling clseCallback ", e);
                    }
                }
            }

            // The slot is emptied before the callback runs, so the callback can at once send a new
            // request with the same id.
            final EventManager.ResultCallback serviceCallback = (EventManager.ResultCallback) getPendingCallbacks(ReportService.this).getAndSet(resultCode, null);
            if (serviceCallback != null) {
                serviceCallback.onResult(new BundleResponse(bundle));
            }
        }
    }

    public static ElementFilter getSecurityHandler(ReportService receiver) {
        return receiver.securityHandler;
    }

    public static EventManager.RequestData getAgent(ReportService receiver) {
        return receiver.agent;
    }

    public static void processConfigVersion(ReportService service, Map<String, String> token) {
        service.stripConfigVersion(token);
    }

    public static AtomicReferenceArray getPendingCallbacks(ReportService service) {
        return service.pendingCallbacks;
    }

    /**
     * Events that are already Parcelable pass through unchanged, EventImpl is wrapped in a
     * ParcelableEvent, and anything else yields null.
     */
    public static Parcelable toParcelable(BaseEvent data) {
        if (data instanceof Parcelable) {
            return (Parcelable) data;
        } else if (data instanceof EventImpl) {
            return new ParcelableEvent((EventImpl) data);
        }

        return null;
    }

    /**
     * Events that cannot be converted are logged and left out, so the list can be shorter than the
     * batch.
     */
    public static ArrayList<Parcelable> toParcelables(List<? extends BaseEvent> batch) {
        final ArrayList<Parcelable> result = new ArrayList<>(batch.size());
        for (BaseEvent event : batch) {
            Parcelable parcelable = toParcelable(event);
            if (parcelable != null) {
                result.add(parcelable);
            } else {
                LOGGER.log('e', "Converting Data from Model returned NULL!!");
            }
        }

        return result;
    }

    /**
     * Exposes the reply bundle to callbacks; for a missing key, getInt returns Bundle's default of
     * 0, so hasKey is needed to tell a stored 0 from an absent key.
     */
    public static class BundleResponse implements EventManager.ValueLookup {
        public final Bundle bundle;

        public BundleResponse(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public boolean hasKey(String key) {
            return bundle.containsKey(key);
        }
    }
}
