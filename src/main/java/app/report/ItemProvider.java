/*
 * Adds to RequestHandler a lookup of an asynchronous handler per action id.
 */
package app.report;

import app.handlers.AsyncRequestHandler;
import app.handlers.RequestHandler;

public interface ItemProvider extends RequestHandler {

    AsyncRequestHandler getAsyncHandler(int actionId);

}
