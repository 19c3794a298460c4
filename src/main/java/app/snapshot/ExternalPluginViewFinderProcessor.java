/*
 * For each event whose kind is not skipped, walks the host view of every scrollable activity view
 * source and removes from that source each visible view the plugin bridge reports as a plugin
 * view. Processing stops early when the bridge is still the no-op default or the event is
 * recording; those two cases are logged and stored on the event. Every path of processEvent
 * returns Processed. applyConfig passes the chain-extractor flag to the bridge and sets the
 * bridge's maxPluginViews threshold, but only while a real bridge is set and the config has the
 * settings child.
 */
package app.snapshot;

import android.view.View;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.window.ActivityViewSource;
import config.ConfigNode;
import config.ConfigSource;
import logging.Logger;
import logging.LoggerFactory;
import view.helpers.Traverser;

public class ExternalPluginViewFinderProcessor extends BaseEventProcessor implements ConfigSource {
  public static final Logger log = LoggerFactory.getLogger(ExternalPluginViewFinderProcessor.class);

  public final ExternalPluginBridge pluginBridge;
  public final AppState appState;
  /**
   * Event kinds for which no plugin view search is done.
   */
  public final Set<EventTrigger.EventKind> skippedStates;
  public final Traverser<View> viewFinder;

  public ExternalPluginViewFinderProcessor(PluginRegistry registry, Traverser<View> viewFinder) {
    super(registry);
    this.viewFinder = viewFinder;
    this.pluginBridge = (ExternalPluginBridge) registry.getPlugin(29);
    this.appState = (AppState) registry.getPlugin(2);

    skippedStates = new HashSet<>();
    initSkippedStates();
  }

  /**
   * Called once from the constructor; any kind added here makes processEvent return before any
   * traversal for events of that kind.
   */
  public final void initSkippedStates() {
    skippedStates.add(EventTrigger.EventKind.Crash);
    skippedStates.add(EventTrigger.EventKind.Debug);
    skippedStates.add(EventTrigger.EventKind.PayLoad);
    skippedStates.add(EventTrigger.EventKind.Custom);
    skippedStates.add(EventTrigger.EventKind.PageUnload);
    skippedStates.add(EventTrigger.EventKind.AppBackground);
  }

  @Override
  public ProcessResult processEvent(EventTrigger.EventKind eventKind, EventInfo evt, ViewSegmentTracker crashSegmentsTracker) {
    // The no-op default bridge reports no plugin views, so a traversal would find nothing to
    // remove.
    if (!pluginBridge.isAvailable()) {
      logError(evt, "Error, ExternalPluginViewFinderProcessor initialized while isAvailable returns false, Processes skipped!");
      return ProcessResult.Processed;
    }
    if (evt.isRecording()) {
      logError(evt, "ExternalPluginViewFinderProcessor initialized while isFlutter returns true, Processes skipped!");
      return ProcessResult.Processed;
    }

    // Skipped kinds return quietly, unlike the two checks above, which also log and store an error
    // on the event.
    if (skippedStates.contains(eventKind)) {
      return ProcessResult.Processed;
    }

    for (final ActivityViewSource source : appState.getActivityViewSources()) {
      // Only scrollable sources are searched: with one scrollable and one fixed source, only the
      // first host view is traversed.
      if (source.isScrollable()) {
        final View view = source.getHostView();
        viewFinder.traverse(view, new Traverser.SimpleTraverser() {
          @Override
          public Traverser.TraversalResult visitView(View view, int depth) {
            if (view.getVisibility() == View.VISIBLE) {
              // The bridge is used directly because availability was already checked at the top of
              // processEvent.
              if (pluginBridge.bridge.hasPluginView(view)) {
                // The view is removed from the source it was found in, and the visitor still
                // returns Continue, so the walk goes on past a match.
                source.removeView(view);
              }
            }
            return Traverser.TraversalResult.Continue;
          }
        });
      }
    }
    return ProcessResult.Processed;
  }

  /**
   * The message goes to the error log and onto the event under the same "Handler Error" key that
   * ExternalPluginBridge.getRects reports with.
   */
  public final void logError(EventInfo evt, String message) {
    log.log('e', message);
    evt.putCustomData("Handler Error", message);
  }

  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.SUPPORTED_ALL;
  }

  @Override
  public void applyConfig(ConfigNode newValue) {
    // While the no-op bridge is set, maxPluginViews keeps its current value, which is 4 unless an
    // earlier config changed it.
    if (!pluginBridge.isAvailable()) {
      log.log('e', "onConfig called when ExternalPluginViewFinderProcessor initialized, but isPluginAvailable returned false.");
      return;
    }

    ConfigNode settings = newValue.getChild("externalPluginSettings");
    if (settings == null) {
      return;
    }

    // Defaults to true when the settings have no such key.
    boolean useChainExtractor = settings.getValue("useChainExtractor", true);
    pluginBridge.bridge.setUseChainExtractor(useChainExtractor);

    int maxPluginViews = settings.getValue("pluginViewLimitOnSnapshot", 4);
    // Zero or negative limits are ignored: a configured 0 keeps the previous threshold, while 6
    // makes hasEnoughViews need at least six views.
    if (maxPluginViews > 0) {
      pluginBridge.maxPluginViews = maxPluginViews;
    }
  }
}
