/*
 * Adds read access to what an upload needs: type, session, payload bytes, storage key, encryption,
 * snapshot and batch state. It also adds calls that clear the snapshot and refresh model data.
 */
package app.events;

import app.events2.EventType;

public interface Event extends BaseEvent {
    EventType getType();

    String getSessionId();

    int[] getBatchState();

    byte[] getPayload();

    String getStorageKey();

    String getDesc();

    boolean isEncrypted();

    String getEncryption();

    int getEventNumber();

    void clearSnapshot();

    int getNumEventsInBatch();

    void refreshModelData();

    String getIntegrationId();

    String getCorrelationId();

    Payload getSnapshot();

    boolean isCompressed();
}
