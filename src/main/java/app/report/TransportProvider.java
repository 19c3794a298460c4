package app.report;

/**
 * Gives ReportService the transport of its requests, and tells whether the report service runs in
 * another process, where events can only travel in the request (RPC).
 */
public interface TransportProvider {

    PluginApi.Launcher getRequestTransport();

    boolean isRpcForced();
}
