package agent.core;

import app.events.Event;
import app.events.EventCollector;
import app.events.EventInfo;
import app.events2.BatchEventProcessor;
import app.events2.EventSource;
import app.overlay.AppState;
import app.report.SessionService;
import app.snapshot.DefaultStageProvider;
import app.snapshot.SnapshotRenderer;
import app.snapshot.StageProvider;
import config.BitmapCache;
import config.FeatureFlags;

/**
 * The agent that follows the app's activities (native detection on): it records into the batch
 * event processor and runs the full processing chains.
 */
public class ActivityAwareSession extends AgentBase {

    public ActivityAwareSession() {
        super(1);
    }

    @Override
    public void onEventEnd(EventInfo info) {
    }

    @Override
    public void onEventTimed(EventInfo info, long duration) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void configure(StartupSettings settings) {
    }

    @Override
    public EventSource createSessionRecorder() {
        return new BatchEventProcessor(application, (AppState) dataCollector, new EventCollector<Event>(),
                snapshotRegistry, connectionState, offlineFactory, httpClientConfig, sessionSettings,
                (FeatureFlags) sessionState.getPlugin(12), dataPoster, null, new SessionService(application),
                sessionState, events -> events);
    }

    @Override
    public StageProvider createGestureTracker() {
        BitmapCache bitmapCache = new BitmapCache(deviceInfo);
        configManager.addListener(bitmapCache);
        return DefaultStageProvider.createFullChain(sessionState, bitmapCache, new SnapshotRenderer(bitmapCache),
                metaConfig.getMetaValueOrDefault("isHybridMode", Boolean.FALSE));
    }
}
