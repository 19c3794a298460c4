/*
 * Attaches a UI event description to each event. The inherited builder is tried first; for touches
 * it cannot describe, a generic View description is built from the pointer source. Events that
 * still have no description are discarded.
 */
package app.snapshot;

import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.input.PointerPosition;
import logging.Logger;
import logging.LoggerFactory;
import app.telemetry.UiEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserEventTracker extends EventDescriptionProcessor {
  public static Logger LOGGER = LoggerFactory.getLogger(UserEventTracker.class);

  public UserEventTracker() {
    super(new AtomicBoolean());
  }

  @Override
  public ProcessResult processEvent(EventKind kind, EventInfo event, ViewSegmentTracker tracker) {
    UiEvent description = buildEventDescription(kind, event);
    if (description == null && EventKind.Touch == kind) {
      PointerPosition source = event.getEventSource();
      // The gesture name is the view info's resource name, or null when the event has no view
      // info.
      String gesture = event.getViewInfo() != null ? event.getViewInfo().getResourceName() : null;
      description = UiEvent.builderForAction(event.getActionType(), event.getViewName())
          .setDirection(source.getDirection())
          .setGestureName(gesture)
          .setLocation(source.getFirstLocation())
          .setViewType("View")
          .build();
    }

    // Returning Discard means no capture is set for an event without a description.
    if (description == null) {
      LOGGER.log('w', "Could not build a ViewDescription for " + event.getViewInfo());
      return ProcessResult.Discard;
    }
    if (LOGGER.isEnabled()) {
      LOGGER.log('i', "user Event %s", description);
    }

    // The description is stored on the event only on the Processed path.
    event.setCapture(description);
    return ProcessResult.Processed;
  }
}
