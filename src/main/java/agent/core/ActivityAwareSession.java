/*
 * The agent used when activities are followed: configure stores the settings' AndroidX, fragment
 * and activity values before any parts exist. onStart then builds a lifecycle adapter over the
 * shared app state and router, adds the page, screen, referrer, background and scheduler
 * listeners, and installs it on the Application, while onStop removes it. The recorder it makes is
 * a BatchEventProcessor over the parts startAgent has already built. Its stage provider is the
 * full chain over a bitmap cache that follows the configuration.
 */
package agent.core;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

import app.events.Event;
import app.events.EventCollector;
import app.events.EventInfo;
import app.events2.BatchEventProcessor;
import app.events2.EventSource;
import app.input.ErrorReporter;
import app.monitor.ActivityLifecycleAdapter;
import app.monitor2.AppBackgroundTracker;
import app.monitor2.ReferrerTracker;
import app.overlay.AppState;
import app.snapshot.DefaultStageProvider;
import app.snapshot.SnapshotRenderer;
import app.report.SessionService;
import app.snapshot.StageProvider;
import config.BitmapCache;
import config.FeatureFlags;

/**
 * The agent that follows the app's activities (native detection on): it records into the batch
 * event processor and runs the full processing chains.
 */
public class ActivityAwareSession extends AgentBase {

    /**
     * Created by each onStart and uninstalled by onStop, so there is one adapter per start.
     */
    public ActivityLifecycleAdapter lifecycleAdapter;
    public boolean androidXSupported;
    /**
     * A weak reference, so the session doesn't keep the starting activity alive. onStart reads it
     * to seed the app state.
     */
    public WeakReference<Activity> initialActivity;
    public boolean fragmentsSupported;

    public ActivityAwareSession() {
        super(1);
    }

    @Override
    public void onEventEnd(EventInfo info) {
    }

    @Override
    public void onEventTimed(EventInfo info, long duration) {
    }

    /**
     * Follows the app's activities, fragments, windows and foreground state.
     */
    @Override
    public void onStart() {
        // The tracker fills deviceInfo's referrer. It listens to configuration updates and,
        // through the adapter, to activity changes.
        ReferrerTracker referrerTracker = new ReferrerTracker(deviceInfo);
        configManager.addListener(referrerTracker);
        // Slot 33 holds the ErrorReporter that startAgent registers. Both flags are already set,
        // because startAgent calls configure before onStart.
        lifecycleAdapter = new ActivityLifecycleAdapter((AppState) appState, eventRouter,
                (ErrorReporter) pluginRegistry.getPlugin(33), androidXSupported, fragmentsSupported);
        lifecycleAdapter.addListener(pageTracker);
        lifecycleAdapter.addListener(screenTracker);
        lifecycleAdapter.addListener(referrerTracker);
        lifecycleAdapter.addListener(new AppBackgroundTracker(eventRouter));
        lifecycleAdapter.addListener(scheduler);
        // Started from a running activity (a React Native host starts after it resumed): the app state follows it.
        if (initialActivity.get() != null) {
            ((AppState) appState).activityRef = initialActivity;
            ((AppState) appState).inBackground = false;
        }
        // Installed last, so every listener and the app state are in place before the first
        // callback arrives.
        lifecycleAdapter.install((Application) application);
    }

    @Override
    public void onStop() {
        lifecycleAdapter.uninstall((Application) application);
    }

    @Override
    public void configure(StartupSettings settings) {
        androidXSupported = settings.isAndroidXSupported();
        initialActivity = new WeakReference<>(settings.getActivity());
        // A missing key leaves fragments unsupported.
        fragmentsSupported = settings.toMap().get("isFragmentsSupported") == Boolean.TRUE;
    }

    @Override
    public EventSource createSessionRecorder() {
        // startAgent calls this after it has set the app state, upload rules, event store,
        // termination sender, scheduler, request data and device monitor, so all of them are
        // non-null here. The last argument passes the events through unchanged.
        return new BatchEventProcessor(application, (AppState) appState, new EventCollector<Event>(),
                uploadRules, eventStore, terminationSender, scheduler, requestData,
                (FeatureFlags) pluginRegistry.getPlugin(12), deviceStateMonitor,
                new SnapshotTask(sessionInfo.getSessionData(), getEventRegistry(), scheduler), new SessionService(application),
                pluginRegistry, events -> events);
    }

    @Override
    public StageProvider createStageProvider() {
        // The cache follows the configuration through configManager.
        BitmapCache bitmapCache = new BitmapCache(deviceInfo);
        configManager.addListener(bitmapCache);
        // The hybrid-mode flag comes from the settings and defaults to false.
        return DefaultStageProvider.createFullChain(pluginRegistry, bitmapCache, new SnapshotRenderer(bitmapCache),
                metaConfig.getMetaValueOrDefault("isHybridMode", Boolean.FALSE));
    }
}
