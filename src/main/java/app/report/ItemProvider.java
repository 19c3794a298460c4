package app.report;

import app.requests.AsyncRequestHandler;
import app.requests.RequestHandler;

public interface ItemProvider extends RequestHandler {

    /**
     * Returns an asynchronous handler for the report with this id.
     */
    AsyncRequestHandler getItem(int reportId);

}
