/*
 * For payload events whose URL matches a configured network rule, extracts parameters with a
 * strategy chosen by the request method, then replaces the event's capture with an ExplorerPayload
 * and retypes the event as thirdPartyEvent. Rules and strategies come from applyConfig; until
 * rules are loaded, events pass through untouched.
 */
package app.snapshot;

import androidx.annotation.NonNull;

import app.capture.RawHttpEvent;
import config.ConfigSource;
import config.ConfigNode;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventType;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;
import java.util.Map;

public class ThirdPartyEventHandler extends BaseEventProcessor implements ConfigSource {
  public final RuleMatcher ruleMatcher;
  public final ParamExtractor paramExtractor;

  public static final Logger log = LoggerFactory.getLogger(ThirdPartyEventHandler.class);


  public ThirdPartyEventHandler() {
    this.ruleMatcher = new RuleMatcher();
    this.paramExtractor = new ParamExtractor();
  }

  @Override
  public ProcessResult processEvent(EventKind type, @NonNull EventInfo info, ViewSegmentTracker extra) {
    // Events that are not payloads, or that arrive before any rules are loaded, pass on unchanged.
    if (EventKind.PayLoad != type || ruleMatcher.isEmpty()) {
      return ProcessResult.Processed;
    }
    RawHttpEvent data = info.getHttpEvent();
    // A payload event with no data or no response payload is discarded instead of passed on.
    if (data == null || data.getResponsePayload() == null) {
      log.logMessage('w', "unexpected state pay load data is null for pay load event");
      return ProcessResult.Discard;
    }
    NetworkRule rule = ruleMatcher.findRule(data.getUrl());
    if (rule == null) {
      return ProcessResult.Processed;
    }
    log.logMessage('d', "Start explorer data=%s", data);
    // When the request method has no strategy, the event continues as an ordinary payload event.
    ParamExtractor.ParamStrategy strategy = paramExtractor.getStrategy(data.getMethod());

    if (strategy != null) {
      Collection<Map<String, Object>> result = strategy.extract(data, rule);
      info.setCapture(new ExplorerPayload(result, rule.getType(), rule.getUrlPattern()));
      info.setType(EventType.thirdPartyEvent);
    }
    return ProcessResult.Processed;
  }

  @NonNull
  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.SUPPORTED_EVENTS;
  }

  @Override
  public void applyConfig(@NonNull ConfigNode configNode) {
    // The same thirdParty node configures both the extractor and the rule matcher.
    ConfigNode metaConfig = configNode.getChild("thirdParty");
    paramExtractor.configure(metaConfig);
    ruleMatcher.load(metaConfig);
  }
}
