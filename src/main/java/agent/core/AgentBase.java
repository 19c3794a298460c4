/*
 * Builds and runs one recording session: startAgent turns the startup settings into a
 * ServiceMetaConfig and checks it. It then creates the parts, stores them under integer slots in a
 * PluginRegistry that other parts look up by number, and subscribes them to the
 * SessionConfigManager. The managed components are started in order, then the five-second dispatch
 * loop and the configuration agent, whose answer either starts or excludes the session. stopAgent
 * undoes this in reverse and clears the component list, so the next start builds everything anew.
 * The callback forwarder, the message consumer and the event-listener hubs are static, so they
 * outlive a single agent.
 */
package agent.core;

import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import app.events.Event;
import app.events.EventDataStore;
import app.events.EventInfo;
import app.events.EventSynchronizer;
import app.events2.EventRouter;
import app.events2.EventSource;
import app.input.EditTextAdapter;
import app.input.ErrorReporter;
import app.monitor.BaseAgent;
import app.monitor.ConfigErrorListener;
import app.monitor.ConfigManager;
import app.monitor.CrashExceptionHandler;
import app.monitor.CrashReportBuilder;
import app.monitor.ManagedComponent;
import app.monitor.MaskingManager;
import app.monitor.ScreenEventListener;
import app.monitor.StandardAgent;
import app.monitor.TerminationEventTask;
import app.monitor.UpdatableConfigAgent;
import app.monitor.WeakCallbackHolder;
import app.monitor2.DeviceStateMonitor;
import app.monitor2.PageTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PermissionHelper;
import app.overlay.PluginRegistry;
import app.overlay.ViewState;
import app.report.ConfigFetcher;
import app.report.DispatchLoop;
import app.report.EventManager;
import app.report.ReportService;
import app.report.Request;
import app.report.RequestRouterImpl;
import app.report.ServiceMetaConfig;
import app.snapshot.ExternalPluginBridge;
import app.snapshot.PluginViewRenderer;
import app.snapshot.ProcessorChain;
import app.snapshot.StageEventConsumer;
import app.snapshot.StageProvider;
import app.tasks.ScheduledTaskManager;
import app.tasks.TaskScheduler;
import app.tasks.UiExecutorImpl;
import app.telemetry.DeviceInfo;
import app.telemetry2.BatteryLevelProvider;
import app.telemetry2.ConfigParser;
import app.telemetry2.PixelCopyHelper;
import app.telemetry2.PreferenceStore;
import app.telemetry2.RootDetector;
import app.telemetry2.UrlUtils;
import config.ConfigNode;
import config.ConfigNodes;
import config.ConfigSource;
import config.Encryptor;
import config.FeatureFlags;
import config.MapConfigNode;
import config.SessionConfigManager;
import config.UploadRules;
import device.DeviceIdStore;
import device.DeviceInfoCollector;
import errors.AgentException;
import errors.StartupException;
import logging.Logger;
import logging.LoggerFactory;
import state.StateSnapshot;
import tagging.ViewTagMatcher;
import view.helpers.TraverserFactory;

/**
 * The composition root of the session-recording SDK. startAgent checks the settings, creates the
 * parts, joins them through the plugin registry and the configuration listeners, and starts them;
 * stopAgent stops them. Subclasses make the event recorder and the processing chains.
 */
public abstract class AgentBase {

    public static final Logger LOG = LoggerFactory.getLogger(AgentBase.class);
    /**
     * Shared by every delegate, so callbacks registered before Agent.start switches the delegate
     * still get the session's callbacks.
     */
    public static final CallbackForwarder callbacks = new CallbackForwarder();
    /**
     * Only one consumer is held at a time, and setting a new one replaces the last.
     */
    public static volatile Consumer<String> messageConsumer;
    /**
     * Copy-on-write, so addEventListener can add hubs while startAgent iterates over them. Each
     * start attaches every hub to that start's registry.
     */
    public static final List<SessionListenerHub> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the subclass; ActivityAwareSession passes 1.
     */
    public final int mode;
    public final StateSnapshot sessionInfo = new StateSnapshot();
    /**
     * Started in insertion order and stopped in reverse. stopAgent clears the list and startAgent
     * fills it again.
     */
    public final List<ManagedComponent> components = new ArrayList<>();
    /**
     * Volatile because the uploadRules lambda and other threads read it without holding the lock.
     */
    public volatile boolean started;
    public volatile boolean recording = true;

    /**
     * The fields from here down are assigned by startAgent, and stay null until the first start.
     */
    public Context application;
    public DeviceIdStore sessionIdentity;
    public ViewState appState;
    public UploadRules uploadRules;
    public app.events.BaseAgent eventStore;
    public EventManager.RequestData requestData;
    public TaskScheduler scheduler;
    public ConfigManager terminationSender;
    public DeviceStateMonitor deviceStateMonitor;
    public PluginRegistry pluginRegistry;

    public ServiceMetaConfig metaConfig;
    public SessionConfigManager configManager;
    public StandardAgent configAgent;
    public EventRouter eventRouter;
    public DeviceInfo deviceInfo;
    public HybridWebViewBridge hybridBridge;
    public SessionPayloadProvider payloadProvider;
    public ScreenTracker screenTracker;
    public PageTracker pageTracker;
    public MaskingManager maskingManager;
    public CrashExceptionHandler crashHandler;
    public EventSource recorder;
    public ReportService reportService;
    public ConfigFetcher configFetcher;
    public DispatchLoop dispatchLoop;
    public StageProvider stages;

    public AgentBase(int mode) {
        this.mode = mode;
    }

    public abstract void onEventEnd(EventInfo info);

    public abstract void onEventTimed(EventInfo info, long duration);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void configure(StartupSettings settings);

    public abstract EventSource createSessionRecorder();

    public abstract StageProvider createStageProvider();

    /**
     * Synchronized with stopAgent. A call while a session is started only logs a warning.
     */
    public synchronized void startAgent(StartupSettings settings) throws AgentException {
        if (started) {
            LOG.log('w', "Agent already started");
            return;
        }
        Context context = settings.getContext();
        ContextHolder.setContext(context);
        Application app = StartupChecks.requireApplication(context);
        application = app;
        FeatureFlags featureFlags = new FeatureFlags();
        metaConfig = new ServiceMetaConfig(app, AgentJob.class, settings.toMap(), featureFlags);
        // A failed check is reported to the callbacks as an exclusion carrying the exception's
        // code, then rethrown. Nothing has been built and started is still false, so nothing needs
        // undoing.
        try {
            new StartupChecks(app, metaConfig).runChecks();
        } catch (StartupException e) {
            Map<String, Object> rule = new HashMap<>();
            rule.put("code", e.getCode());
            callbacks.onSessionExcluded(e.getMessage(), rule);
            throw e;
        }
        // Runs before configure and before the configuration manager exists, so the local
        // configuration it writes is already in metaConfig when it is merged.
        addUnmaskedScreens(metaConfig);
        // The subclass reads its settings before any part is created, because its onStart and
        // factory methods rely on them.
        configure(settings);

        PluginRegistry registry = new PluginRegistry();
        pluginRegistry = registry;
        sessionInfo.sessionData = metaConfig;
        configManager = new SessionConfigManager();
        ScheduledTaskManager scheduler = new ScheduledTaskManager();
        this.scheduler = scheduler;
        eventRouter = new EventRouter();
        sessionIdentity = new DeviceIdStore();
        requestData = new Request.Data(metaConfig.getMetaValue("url"), metaConfig.getMetaValue("appid"),
                sessionIdentity.getVisitorId(), metaConfig.getMetaValue("frameWorkVersion"), null,
                metaConfig.getMetaValue("userProperties"));
        DeviceInfoCollector collector = new DeviceInfoCollector(app, new RootDetector(scheduler, app));
        deviceInfo = collector.getDeviceInfo();
        AppState appState = new AppState();
        this.appState = appState;
        deviceStateMonitor = new DeviceStateMonitor(new BatteryLevelProvider(app), deviceInfo, featureFlags);
        hybridBridge = new HybridWebViewBridge();
        payloadProvider = new SessionPayloadProvider(callbacks, requestData, sessionIdentity);
        pageTracker = new PageTracker(eventRouter);
        WeakCallbackHolder screenCallbacks = new WeakCallbackHolder();
        // The weak holder carries pageTracker into the ScreenTracker as its screen callback.
        screenCallbacks.setCallback(pageTracker);
        // The tracker records native screens unless discardAllNativeScreens is set.
        screenTracker = new ScreenTracker(eventRouter, appState, scheduler,
                !metaConfig.getMetaValueOrDefault("discardAllNativeScreens", Boolean.FALSE), metaConfig, screenCallbacks);
        maskingManager = new MaskingManager(app, TraverserFactory.getInstance().createDepthFirst(),
                metaConfig.getMetaValue("defaultMaskingMode"));
        crashHandler = new CrashExceptionHandler(new CrashReportBuilder(eventRouter));

        // Parts fetch one another by these numbers, for example ActivityAwareSession reads 12 and
        // 33. A second put on a number replaces the first. Slots 11 and 20 begin with the
        // manager's current configuration, and slots 31, 32 and 35 are filled further down.
        registry.plugins.put(2, appState);
        registry.plugins.put(3, metaConfig);
        registry.plugins.put(4, eventRouter);
        registry.plugins.put(6, app);
        registry.plugins.put(7, maskingManager);
        registry.plugins.put(8, new EditTextAdapter(eventRouter));
        registry.plugins.put(9, new UiExecutorImpl(new MemoryPressureHandler(eventRouter)));
        registry.plugins.put(10, scheduler);
        registry.plugins.put(11, configManager.getConfig());
        registry.plugins.put(20, Encryptor.fromConfig(configManager.getConfig()));
        registry.plugins.put(12, featureFlags);
        registry.plugins.put(13, deviceInfo);
        registry.plugins.put(16, new ViewTagMatcher(sessionInfo));
        registry.plugins.put(19, new EventDataStore());
        registry.plugins.put(21, hybridBridge);
        registry.plugins.put(22, sessionIdentity);
        registry.plugins.put(23, new BatteryLevelProvider(app));
        registry.plugins.put(26, requestData);
        registry.plugins.put(27, crashHandler);
        registry.plugins.put(28, screenTracker);
        registry.plugins.put(29, ExternalPluginBridge.create(collector));
        registry.plugins.put(30, new PixelCopyHelper());
        registry.plugins.put(33, new ErrorReporter());

        // Slots 11 and 20 follow the configuration the manager loads.
        configManager.addListener(new ConfigSource() {
            @Override
            public Collection<Integer> getConfigKeys() {
                // ALL_TYPES makes the manager call this listener for every configuration type it
                // loads.
                return ConfigNode.ALL_TYPES;
            }

            @Override
            public void applyConfig(ConfigNode config) {
                registry.plugins.put(11, config);
                registry.plugins.put(20, Encryptor.fromConfig(config));
            }
        });
        configManager.addListener(featureFlags);
        configManager.addListener(payloadProvider);
        configManager.addListener(screenTracker);
        configManager.addListener(maskingManager);
        configManager.addListener(crashHandler);
        // Hubs added before this start, through addEventListener, join the new registry and the
        // configuration here.
        for (SessionListenerHub hub : eventListeners) {
            hub.attach(registry);
            configManager.addListener(hub);
        }

        configFetcher = new ConfigFetcher();
        configAgent = new StandardAgent(configManager, configFetcher, scheduler, eventRouter, app,
                new PreferenceStore(app), deviceInfo, collector, featureFlags, crashHandler,
                PermissionHelper.createChecker(app), registry,
                metaConfig.getMetaValueOrDefault("permitOfflineExecution", Boolean.FALSE), true);
        UpdatableConfigAgent configUpdater = new UpdatableConfigAgent(configManager, configFetcher, app, scheduler,
                deviceInfo, registry, metaConfig.getMetaValueOrDefault("permitOfflineExecution", Boolean.FALSE), callbacks);
        // send builds a new TerminationEventTask on each call and returns only its start method.
        // Nothing is sent until the caller runs the Runnable, and the configuration used is the
        // one current at the time of the call.
        terminationSender = new ConfigManager() {
            @Override
            public Runnable send(List<Event> events, boolean diskDataExist) {
                return new TerminationEventTask(scheduler, configManager.getConfig(),
                        RequestRouterImpl.create(app, requestData), events, diskDataExist, app)::start;
            }

            @Override
            public ConfigUpdater getConfigUpdater() {
                return configUpdater::start;
            }
        };
        // The service gets this::stopAgent so it can stop the whole agent.
        reportService = new ReportService(app, requestData, metaConfig, terminationSender, deviceInfo, scheduler,
                callbacks, this::stopAgent);
        // The static consumer is read once into a local, so a concurrent replacement between the
        // null check and the call cannot leave it null.
        reportService.setClseCallback(message -> {
            Consumer<String> consumer = messageConsumer;
            if (consumer != null) {
                consumer.accept(message);
            }
        });
        configManager.addListener(reportService);
        // Evaluated on each check, so uploads stop as soon as stopAgent clears started, or
        // setRecording(false) clears recording.
        uploadRules = () -> started && recording;
        EventSynchronizer synchronizer = new EventSynchronizer();
        configManager.addListener(synchronizer);
        eventStore = synchronizer;
        registry.plugins.put(35, synchronizer);
        registry.plugins.put(32, new PluginViewRenderer(registry));
        configAgent.addConfigListener(hybridBridge);
        // This listener decides, from the server's configuration, whether the session starts or is
        // excluded.
        configAgent.addConfigListener(sessionListener);

        // The scheduler is added first, so it is started first and stopped last.
        components.add(scheduler);
        components.add(eventRouter);
        components.add(hybridBridge);
        components.add(pageTracker);
        components.add(reportService);
        // Made only after every field the subclass's recorder uses has been set. It is added to
        // the components only when it is managed.
        recorder = createSessionRecorder();
        registry.plugins.put(31, recorder);
        configManager.addListener(recorder);
        if (recorder instanceof ManagedComponent) {
            components.add((ManagedComponent) recorder);
        }
        stages = createStageProvider();
        configManager.addListener(new ProcessorChain(stages));
        new StageEventConsumer(stages, recorder, screenTracker, sessionIdentity).register(eventRouter);
        // Every component gets the registry before any of them starts, so each can look up any
        // slot during its start.
        for (ManagedComponent component : components) {
            component.setSettings(registry);
        }
        for (ManagedComponent component : components) {
            component.start();
        }
        // After the parts' start(): the scheduler's start cancels what was scheduled before it.
        dispatchLoop = new DispatchLoop(recorder, reportService, scheduler, 5000);
        dispatchLoop.start();
        // started turns true only after the components are running, so uploadRules stays false
        // while they start.
        started = true;
        recording = true;
        onStart();
        // Started last, because its configuration answer can reach sessionListener and call
        // stopAgent, and stopAgent does nothing unless started is already true.
        configAgent.start();
    }

    /**
     * The screens the settings record unmasked join the local configuration's whiteListScreens,
     * which the configuration manager merges with the server's.
     */
    public final void addUnmaskedScreens(ServiceMetaConfig meta) {
        // An empty list changes nothing. For example, ["Home", "Cart"] with no local configuration
        // creates a new node holding whiteListScreens [Home, Cart], replacing any whiteListScreens
        // already present.
        Collection<String> screens = meta.getMetaValueOrDefault("whiteListScreens", Collections.<String>emptyList());
        if (!screens.isEmpty()) {
            ConfigNode local = meta.getMetaValueOrDefault("localConfig", null);
            if (local == null) {
                local = new MapConfigNode(new HashMap<>(), 2, ConfigParser.getInstance());
            }
            local.put("whiteListScreens", new ArrayList<>(screens));
            meta.putMetaValue("localConfig", local);
        }
    }

    /**
     * The session starts when the configuration says it is monitored, and is excluded otherwise.
     */
    public final ConfigErrorListener sessionListener = new ConfigErrorListener() {
        @Override
        public void onConfigError(Throwable reason) {
            callbacks.onSessionFailed(reason);
        }

        @Override
        public Collection<Integer> getConfigKeys() {
            // Only configuration key 0 reaches this listener.
            return Collections.singletonList(0);
        }

        @Override
        public void applyConfig(ConfigNode config) {
            // A missing monitorSession counts as false: the session is excluded with code 8 and
            // the agent stops.
            if (config.getBoolean("monitorSession", Boolean.FALSE)) {
                // Listeners get a copy of the configuration map.
                callbacks.onSessionStarted(new HashMap<>(config.getMap()));
            } else {
                callbacks.onSessionExcluded("Session configured to not be monitored", Collections.singletonMap("code", 8));
                stopAgent();
            }
        }
    };

    /**
     * Does nothing when nothing is started, so repeated stops are harmless.
     */
    public synchronized void stopAgent() {
        if (!started) {
            return;
        }
        // Cleared first, so uploadRules refuses uploads immediately, even while the parts are
        // still stopping.
        started = false;
        dispatchLoop.stop();
        // Reverse order of start. A component that throws is logged, and the ones before it still
        // get stopped.
        for (int i = components.size() - 1; i >= 0; i--) {
            try {
                components.get(i).stop();
            } catch (Exception e) {
                LOG.logException('e', "Failed stopping %s", e, components.get(i));
            }
        }
        components.clear();
        // The fetcher is created again by each start, so its executor can be shut down for good
        // here.
        configFetcher.executor.shutdown();
        crashHandler.detach();
        // A fetch cut short by the stop never clears the flag itself, and the next start would not fetch.
        BaseAgent.fetchInProgress.set(false);
        onStop();
        callbacks.onSessionStopped();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        // monitorSession is read from metaConfig and defaults to true, so a started agent counts
        // as running unless that value is false.
        return started && metaConfig.getMetaValueOrDefault("monitorSession", Boolean.TRUE);
    }

    public boolean trackView(View view) throws AgentException {
        return hybridBridge.matches(view);
    }

    public MaskingManager getMaskingManager() {
        return maskingManager;
    }

    public String getCurrentScreen() {
        return screenTracker.getCurrentScreen();
    }

    public void endScreen() {
        screenTracker.endScreen();
    }

    public void startScreen(String screenName, int delayMs) {
        screenTracker.startScreen(screenName, delayMs);
    }

    /**
     * The session's link: the report URL the session reports to, with the session id.
     */
    public String getReplayUrl() {
        // Null whenever the session isn't running. Otherwise the report URL from the settings is
        // joined with the visitor id.
        String sessionId = getSessionIdIfRunning();
        return sessionId == null ? null : UrlUtils.join(metaConfig.getMetaValue("url"), sessionId);
    }

    public String getSessionIdIfRunning() {
        // The session id is the DeviceIdStore's visitor id, and only while isRunning holds.
        return isRunning() ? sessionIdentity.getVisitorId() : null;
    }

    public StateSnapshot getStateSnapshot() {
        return sessionInfo;
    }

    public Map<String, String> getSessionProperties(int relation) {
        // Null before the first start, when no provider has been built yet.
        return payloadProvider == null ? null : payloadProvider.buildParams(relation);
    }

    public boolean isFeatureEnabled(int feature) {
        return payloadProvider != null && payloadProvider.isReady(feature);
    }

    public ScreenEventListener getScreenEventListener() {
        return pageTracker;
    }

    public void optIn(Context context) {
        new PreferenceStore(context).putBoolean("optOut", false);
    }

    /**
     * Opting out takes effect at the next start (StartupChecks.checkOptOut).
     */
    public void optOut(Context context) {
        new PreferenceStore(context).putBoolean("optOut", true);
    }

    public void setRecording(boolean recording) {
        // Pausing stops uploadRules, marks the app state paused and turns off JS recording in the
        // WebView bridge. Resuming turns it back on, with DOM recording following
        // domRecordingEnabled, which defaults to true.
        this.recording = recording;
        ((AppState) appState).paused = !recording;
        if (recording) {
            hybridBridge.jsBridge.enableRecording(metaConfig.getMetaValueOrDefault("domRecordingEnabled", Boolean.TRUE));
        } else {
            hybridBridge.jsBridge.disableRecording();
        }
    }

    public EventRouter getEventRouter() {
        return eventRouter;
    }

    public EventRouter getEventRegistry() {
        return eventRouter;
    }

    public Context getApplication() {
        return application;
    }

    public void addMessageConsumer(Consumer<String> consumer) {
        messageConsumer = consumer;
    }

    public void addSessionListener(SessionCallback callback) {
        // The forwarder is static, so the callback stays registered across stops and later starts.
        callbacks.addListener(callback);
    }

    /**
     * Captured traffic follows the session: the hub hears when it starts and stops.
     */
    public void addAgentListener(SessionListenerHub hub) {
        callbacks.addListener(hub);
        // A hub added while the session runs has missed the start callback, so it gets one now
        // with a copy of the current configuration.
        if (isRunning()) {
            hub.onSessionStarted(new HashMap<>(configManager.getConfig().getMap()));
        }
    }

    /**
     * The hub puts captured traffic on this agent's bus, with its configuration.
     */
    public synchronized void addEventListener(SessionListenerHub hub) {
        // Kept in the static list so every later start attaches it. If a session is already
        // started, it joins that session's registry and configuration now.
        eventListeners.add(hub);
        if (started) {
            hub.attach(pluginRegistry);
            configManager.addListener(hub);
        }
    }

    public SessionCallback getSessionCallbacks() {
        return callbacks;
    }
}
