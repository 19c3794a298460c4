package app.network;

/**
 * Told the outcome of an upload request.
 */
public interface ResponseListener {
}
