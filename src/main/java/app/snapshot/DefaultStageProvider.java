/*
 * Builds and holds the four processing chains that events are routed through: main, view, crash
 * and custom. Each chain is a singly linked list of PipelineStage objects assembled by
 * ChainBuilder, which keeps the first processor as head and links each appended stage to the
 * previous tail with setNext. createBasicChain wires a short set of chains, while createFullChain
 * looks up many collaborators in the PluginRegistry and wires snapshot, touch, masking and context
 * stages. Callers only read the chain heads back through the StageProvider getters.
 */
package app.snapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.core.HybridWebViewBridge;
import agent.core.KeyValueSink;
import tagging.ViewTagMatcher;
import app.concurrent.ExecutorFactory;
import config.BitmapCache;
import app.events.EventDataStore;
import app.events.BaseAgent;
import app.input.ErrorReporter;
import app.monitor.ViewTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.report.ConfigSource;
import app.tasks.MainThreadChecker;
import app.tasks.UiExecutor;
import touchtarget.TouchEventHandler;
import view.helpers.TraverserFactory;

/**
 * Default implementation of StageProvider that configures the standard processing pipeline
 */
public class DefaultStageProvider implements StageProvider {
    /**
     * Each of the four fields holds only a chain head; the rest of a chain is reached through
     * getNext.
     */
    public final PipelineStage mainChain;
    public final PipelineStage viewChain;
    public final PipelineStage crashChain;
    public final PipelineStage customChain;

    /**
     * Arguments are positional as main, view, crash and custom heads, so the order in each factory
     * call decides which chain serves which role.
     */
    public DefaultStageProvider(
            PipelineStage first,
            PipelineStage second,
            PipelineStage third,
            PipelineStage fourth
    ) {
        this.mainChain = first;
        this.viewChain = second;
        this.crashChain = third;
        this.customChain = fourth;
    }

    public static StageProvider createBasicChain(PluginRegistry registry) {
        // Shared with the EventDescriptionProcessor in the description chain; it starts false.
        AtomicBoolean firstTapPending = new AtomicBoolean();
        // Each create call supplies the executor for one ResourceMonitor; two monitors are built
        // here, one for the custom chain and one shared by the crash and description chains.
        ExecutorFactory executorFactory = new ExecutorFactory();

        // Create the event chain
        ResourceMonitor resourceMonitor = new ResourceMonitor(
                registry, executorFactory.create()
        );

        // The same sink is handed to CustomEventProcessor as its reporter.
        KeyValueSink errorReporter = (KeyValueSink) registry.getPlugin(31);

        // This chain starts with EventProcessor and ends with StatsProcessor; it is returned as
        // the custom chain, not the main one.
        ChainBuilder chain1Builder = new ChainBuilder(new EventProcessor(registry))
                .append(new CustomEventProcessor(registry, errorReporter))
                .append(resourceMonitor)
                .append(new StatsProcessor(registry));

        // Create the crash chain
        ResourceMonitor resourceMonitor2 = new ResourceMonitor(
                registry, executorFactory.create()
        );

        // Build the crash chain
        ChainBuilder chain3Builder = new ChainBuilder(new CrashReportHandler(registry))
                .append(resourceMonitor2);

        // Create the description chain
        ChainBuilder chain2Builder = new ChainBuilder(new EventDescriptionProcessor(firstTapPending))
                .append(resourceMonitor2);

        // Basic wiring: the description chain serves as main, a lone PassThroughProcessor as the
        // view chain, the crash handler chain as crash, and the EventProcessor chain as custom.
        // resourceMonitor2 is the tail of both the description and crash chains, so those two
        // share one instance.
        return new DefaultStageProvider(
                chain2Builder.getHead(),
                new PassThroughProcessor(),
                chain3Builder.getHead(),
                chain1Builder.getHead()
        );
    }

    /**
     * bitmapCache and snapshotRenderer go only to SnapshotProcessor, while isCrossWebView goes to
     * both ViewInfoCreator stages.
     */
    public static StageProvider createFullChain(PluginRegistry registry, BitmapCache bitmapCache, SnapshotRenderer snapshotRenderer, boolean isCrossWebView) {
        // Collaborators are fetched by plugin number and cast, so a registry holding another type
        // at any of these numbers fails here with a ClassCastException.
        ViewTracker viewTracker = (ViewTracker) registry.getPlugin(7);
        HybridWebViewBridge hybridWebViewBridge = (HybridWebViewBridge) registry.getPlugin(21);
        KeyValueSink eventReporter = (KeyValueSink) registry.getPlugin(31);
        // Only one executor is taken from this factory, for the single ResourceMonitor shared
        // below.
        ExecutorFactory executorFactory = new ExecutorFactory();
        AppState appState = (AppState) registry.getPlugin(2);
        ViewTagMatcher viewTagMatcher =
                (ViewTagMatcher) registry.getPlugin(16);
        EventDataStore eventDataStore = (EventDataStore) registry.getPlugin(19);
        ConfigSource configReader = (ConfigSource) registry.getPlugin(3);
        ExternalPluginBridge externalPluginBridge =
                (ExternalPluginBridge) registry.getPlugin(29);
        PluginViewRenderer pluginViewRenderer =
                (PluginViewRenderer) registry.getPlugin(32);
        ErrorReporter errorReporter = (ErrorReporter) registry.getPlugin(33);
        UiExecutor uiExecutor = (UiExecutor) registry.getPlugin(9);
        BaseAgent viewVisibilityChangeWatcher =
                (BaseAgent) registry.getPlugin(35);
        // One detector instance is shared by the snapshot, view-info, content-capture and touch
        // stages of both the main and touch chains, so any state it keeps is seen by all of them;
        // it starts with an empty HashMap.
        SensitiveViewDetector sensitiveViewDetector =
                new SensitiveViewDetector(
                        TraverserFactory.getInstance().createDepthFirst(),
                        viewTracker,
                        new HashMap<>(),
                        eventReporter);

        // This single ResourceMonitor is appended to all four chains built below, each time
        // directly before a StatsProcessor.
        ResourceMonitor resourceMonitor = new ResourceMonitor(
                registry, executorFactory.create()
        );

        // Classes listed under the viewsToExclude meta key go to both TouchEventHandler instances;
        // without the key the set is empty.
        Set<Class<?>> excludedViews = configReader.getMetaValueOrDefault(
                "viewsToExclude", Collections.emptySet());
        AtomicBoolean firstTapPending = new AtomicBoolean();

        // Checked once: it decides whether the external view finder stage exists and is passed as
        // a flag to the coordinate adjuster and both ViewInfoCreator stages.
        boolean hasExternalPlugin = externalPluginBridge.isAvailable();
        // Null when no external plugin is available, in which case appendIfPresent skips it and
        // SnapshotProcessor follows EventProcessor directly.
        ExternalPluginViewFinderProcessor externalPluginViewFinderProcessor =
                hasExternalPlugin
                        ? new ExternalPluginViewFinderProcessor(
                                registry,
                                TraverserFactory.getInstance().createReverseDepthFirst())
                        : null;

        // Build the full event chain
        ChainBuilder chain1Builder =
                new ChainBuilder(new EventProcessor(registry))
                        .appendIfPresent(externalPluginViewFinderProcessor)
                        .append(
                                new SnapshotProcessor(
                                        snapshotRenderer,
                                        bitmapCache,
                                        registry,
                                        sensitiveViewDetector,
                                        new MainThreadChecker()))
                        .appendIfPresent(
                                new HybridViewProcessor(
                                        configReader,
                                        pluginViewRenderer,
                                        uiExecutor,
                                        TraverserFactory.getInstance().createReverseDepthFirst()))
                        .appendIfPresent(
                                new PluginViewProcessor(
                                        appState, pluginViewRenderer, uiExecutor, errorReporter))
                        .append(
                                new TouchEventHandler(
                                        registry,
                                        hybridWebViewBridge,
                                        TraverserFactory.getInstance().createReverseDepthFirst(),
                                        viewTagMatcher,
                                        viewVisibilityChangeWatcher,
                                        excludedViews))
                        .append(new TouchCoordinateAdjuster(registry, hasExternalPlugin))
                        .append(
                                new ViewInfoCreator(
                                        registry,
                                        TraverserFactory.getInstance().createParentWalker(),
                                        TraverserFactory.getInstance().createDepthFirst(),
                                        sensitiveViewDetector,
                                        isCrossWebView,
                                        hasExternalPlugin))
                        .append(
                                new ClickmapProcessor(
                                        registry, TraverserFactory.getInstance().createDepthFirst()))
                        .append(new FocusAdaptProcessor(registry, appState))
                        .append(
                                new ContentCaptureHandler(
                                        sensitiveViewDetector,
                                        TraverserFactory.getInstance().createDepthFirst(),
                                        registry))
                        .append(
                                new TouchProcessor(
                                        sensitiveViewDetector,
                                        TraverserFactory.getInstance().createDepthFirst(),
                                        registry))
                        .append(new StruggleDetector(registry))
                        .append(new EventDescriptionProcessor(firstTapPending))
                        .append(new ThirdPartyEventHandler())
                        .append(new PayLoadMaskingProcessor())
                        .append(new EventContextProcessor(eventDataStore))
                        .append(resourceMonitor)
                        .append(new StatsProcessor(registry));

        // Build the crash chain
        ChainBuilder chain2Builder =
                new ChainBuilder(new EventProcessor(registry))
                        .append(
                                new CrashReportHandler(registry))
                        .append(
                                new EventContextProcessor(
                                        eventDataStore))
                        .append(resourceMonitor)
                        .append(new StatsProcessor(registry));
        // Create the touch chain's TouchEventHandler

        TouchEventHandler touchEventHandler =
                new TouchEventHandler(
                        registry,
                        hybridWebViewBridge,
                        TraverserFactory.getInstance().createReverseDepthFirst(),
                        viewTagMatcher,
                        viewVisibilityChangeWatcher,
                        excludedViews);

        // Build the touch chain
        ChainBuilder chain3Builder =
                new ChainBuilder(new EventProcessor(registry))
                        .append(touchEventHandler)
                        .append(
                                new ViewInfoCreator(
                                        registry,
                                        TraverserFactory.getInstance().createParentWalker(),
                                        TraverserFactory.getInstance().createDepthFirst(),
                                        sensitiveViewDetector,
                                        isCrossWebView,
                                        hasExternalPlugin))
                        .append(new UserEventTracker())
                        .append(resourceMonitor)
                        .append(new StatsProcessor(registry));

        // Build the custom event chain
        ChainBuilder chain4Builder =
                new ChainBuilder(new EventProcessor(registry))
                        .append(new EventContextProcessor(eventDataStore))
                        .append(
                                new CustomEventProcessor(
                                        registry, eventReporter))
                        .append(resourceMonitor)
                        .append(new StatsProcessor(registry));

        // Full wiring: the event chain is main, the touch chain is view, the crash chain is crash
        // and the context-first chain is custom; chain2 and chain3 are passed in the opposite
        // order to their builder numbers.
        return new DefaultStageProvider(
                chain1Builder.getHead(),
                chain3Builder.getHead(),
                chain2Builder.getHead(),
                chain4Builder.getHead());
    }


    @Override
    public PipelineStage getViewChain() {
        return viewChain;
    }

    @Override
    public PipelineStage getCustomChain() {
        return customChain;
    }

    @Override
    public PipelineStage getMainChain() {
        return mainChain;
    }

    @Override
    public PipelineStage getCrashChain() {
        return crashChain;
    }

    /**
     * Helper class to build processing chains
     */
    public static class ChainBuilder {
        /**
         * head is the first stage; tail is the last stage appended, the one whose setNext the next
         * append calls.
         */
        public PipelineStage head;
        public PipelineStage tail;

        /**
         * The first processor is both head and tail and is the only stage this builder switches to
         * debug logging.
         */
        public ChainBuilder(BaseEventProcessor first) {
            this.head = first;
            this.tail = first;
            first.enableDebugLogging();
        }

        public PipelineStage getHead() {
            return head;
        }

        /**
         * append does not reset the new stage's own next link; only a later append in some builder
         * overwrites it by calling setNext on that stage.
         */
        public ChainBuilder append(PipelineStage stage) {
            if (head == null) {
                head = stage;
            } else {
                tail.setNext(stage);
            }
            tail = stage;
            return this;
        }

        /**
         * A null stage is skipped and the builder returned unchanged, so optional stages can be
         * written inline in the chain.
         */
        public ChainBuilder appendIfPresent(PipelineStage stage) {
            return stage != null ? append(stage) : this;
        }
    }
}
