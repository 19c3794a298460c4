package app.report;

import app.network.ResponseListener;

/**
 * An item that sends itself through the upload client; true when it was sent.
 */
public interface RequestFilter {

    boolean send(UploadClient client, ResponseListener listener);
}
