package app.report;

import java.util.UUID;

import app.events2.EventType;
import app.network.ResponseListener;

/**
 * Uploads event parts to the report server; each call returns true when the part was sent.
 */
public interface UploadClient {

    boolean sendMetadata(byte[] data, String sessionId, int numEventsInBatch, String storageKey, int type,
                         ResponseListener listener, String integrationId, boolean beginning);

    boolean sendData(byte[] data, String sessionId, int eventNumber, String storageKey, UUID correlationId,
                     ResponseListener listener, String integrationId);

    boolean sendDataWithKey(byte[] data, String sessionId, int eventNumber, UUID correlationId,
                            ResponseListener listener, String integrationId);

    boolean sendJsonMetadata(byte[] data, String sessionId, int eventNumber, EventType type, String storageKey,
                             UUID correlationId, String encryption, Object extra, String integrationId, boolean compressed);

    boolean sendJsonEvents(String json, String sessionId, int eventNumber, EventType type, UUID correlationId,
                           String encryption, Object extra, String integrationId);
}
