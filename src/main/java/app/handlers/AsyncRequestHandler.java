package app.handlers;

import java.util.List;

import app.events.Event;

/**
 * A request handler that also sends events handed to it outside a request (the last events at
 * termination).
 */
public interface AsyncRequestHandler extends RequestHandler {

    void send(List<Event> events);
}
