package app.handlers;

import app.report.ServiceRequest;
import results.RequestResult;

/**
 * Handles the report requests of one action id.
 */
public interface RequestHandler {

    RequestResult handle(ServiceRequest request);
}
