package app.gesture;

import app.events.BaseEvent;

/**
 * A gesture already made into an upload unit; the queue takes it as it is (DomBlobEventQueue).
 */
public interface TouchGesture extends BaseEvent {
}
