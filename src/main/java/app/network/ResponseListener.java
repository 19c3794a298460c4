package app.network;

/**
 * Told the outcome of an upload request: the HTTP status and the response body.
 */
public interface ResponseListener {

    void onResponse(int status, String body);
}
