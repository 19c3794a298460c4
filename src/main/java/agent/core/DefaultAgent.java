/*
 * Supplies the concrete parts of the tracking pipeline on top of AgentBase. These are a lazily
 * created shared instance, a session recorder that wires a snapshot task and the base class's
 * stores, scheduler and monitors into a DomBlobEventQueue, and a basic stage provider chain built
 * from the plugin registry. Its lifecycle, configuration and event hooks do nothing.
 */
package agent.core;

import app.events.EventCollector;
import app.events2.DomBlobEventQueue;
import app.events2.EventSource;
import app.events.EventInfo;
import app.report.SessionService;
import app.snapshot.DefaultStageProvider;
import app.snapshot.StageProvider;

/**
 * This class is responsible for creating the tracking pipeline
 */
public class DefaultAgent extends AgentBase {

    public static AgentBase instance;

    public DefaultAgent() {
        super(2);
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance. A value
     * already assigned to the public field is returned as is.
     */
    public synchronized static AgentBase getInstance() {
        if (instance == null) {
            instance = new DefaultAgent();
        }
        return instance;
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
        EventCollector collector = new EventCollector<>();
        SnapshotTask task = new SnapshotTask(sessionInfo.getSessionData(),
                getEventRegistry(),
                scheduler);
        return new DomBlobEventQueue(this.getApplication(), sessionIdentity,
                appState,
                collector,
                uploadRules, eventStore, new SessionService(application),
                scheduler, requestData,
                terminationSender, deviceStateMonitor, task);
    }

    @Override
    public StageProvider createStageProvider() {
        return DefaultStageProvider.createBasicChain(pluginRegistry);
    }
}
