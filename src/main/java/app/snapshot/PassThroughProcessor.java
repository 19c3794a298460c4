/*
 * Accepts every event unchanged, returning Processed without reading the kind, the event or the
 * tracker.
 */
package app.snapshot;

import app.events.EventTrigger;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;

public class PassThroughProcessor extends BaseEventProcessor {
  @Override
  public ProcessResult processEvent(EventTrigger.EventKind eventKind, EventInfo evt, ViewSegmentTracker crashSegmentsTracker) {
    return ProcessResult.Processed;
  }
}
