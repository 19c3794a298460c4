/*
 * Holds one captured event and uploads it through an UploadClient. Three constructors build it
 * from a ready JSON description, from model data with an optional snapshot, or from
 * already-encoded bytes with a storage key, and only the last form is marked encrypted. The
 * model-data constructor numbers events from a static counter shared by all instances. It reserves
 * two numbers when a snapshot is present and records that number as the batch id that later events
 * carry. send routes batch events to sendBatch, which uploads a begin phase and an optional end
 * phase and records their progress in batchState. Other events go to sendEvent, which uploads the
 * snapshot before the metadata.
 */
package app.events;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.UUID;

import logging.Logger;
import logging.LoggerFactory;
import app.events2.EventType;
import app.network.ResponseListener;
import app.report.UploadClient;
import app.telemetry.IdentityProvider;

public class EventImpl implements Event {

    public static final Logger LOG = LoggerFactory.getLogger(EventImpl.class);
    /**
     * Next number handed out by the model-data constructor; it is shared by every instance and
     * restarted at 1 by resetCounters.
     */
    public static int eventCounter = 1;
    /**
     * Number of the latest snapshot-bearing event built by the model-data constructor, written
     * into each later event's model data as its correlation id; invalidateBatchId sets it to -1.
     */
    public static int currentBatchId = 1;
    public final int eventNumber;
    public final EventType type;
    public final String sessionId;
    public final String encryption;
    public final boolean encrypted;
    // optional
    public final String storageKey;
    public final byte[] payload;
    public final int numEventsInBatch;
    public final boolean compressed;
    /**
     * Null for the byte-payload form, and for the model-data form until getDesc fills it from
     * modelData.
     */
    public String desc;
    public Payload snapshot;
    public UUID correlationUuid;
    public IdentityProvider modelData;
    // send state per phase: the initial snapshot and, with two entries, the end; -1 once sent
    public int[] batchState;
    public final String integrationId;

    /**
     * Builds an unencrypted event from a ready JSON description and a caller-chosen number; it has
     * no storage key or byte payload, and its batch state starts as one unsent begin phase.
     */
    public EventImpl(String sessionId, EventType type, String jsonPayload, Payload snapshot, int eventNumber,
                     String correlationId, String encryption, int numEventsInBatch, String integrationId) {
        this.desc = jsonPayload;
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.type = type;
        this.snapshot = snapshot;
        this.eventNumber = eventNumber;
        this.encryption = encryption;

        this.storageKey = null;
        this.payload = null;
        this.encrypted = false;
        this.compressed = false;

        // A null or empty correlation id leaves correlationUuid null; a non-empty one must be a
        // valid UUID string, because UUID.fromString throws IllegalArgumentException otherwise.
        if (!TextUtils.isEmpty(correlationId)) {
            this.correlationUuid = UUID.fromString(correlationId);
        }
        this.numEventsInBatch = numEventsInBatch;
        this.batchState = new int[]{0};
    }

    /**
     * Builds an unencrypted event whose description comes later from modelData and whose number
     * comes from the shared counter. modelData must be non-null because its correlation id is
     * always set, and batchState stays null until setBatchState or sendBatch fills it.
     */
    public EventImpl(String sessionId, EventType type, UUID correlationUUID, IdentityProvider modelData, Payload snapshot,
                     String encryption, String integrationId) {
        this.sessionId = sessionId;
        this.integrationId = integrationId;

        this.snapshot = snapshot;
        this.type = type;
        this.encryption = encryption;
        eventNumber = eventCounter;
        // Suppose eventCounter is 5. An event without a snapshot takes 5 and leaves 6. One with a
        // snapshot takes 5, makes 5 the batch id and leaves 7, so sendEvent can use 5 for the
        // snapshot and 6 for its metadata.
        if (snapshot == null) {
            eventCounter++;
        } else {
            currentBatchId = eventNumber;//set the current batch id, for coming events
            eventCounter += 2;//gap for snapshot
        }
        if (correlationUUID != null) {
            this.correlationUuid = correlationUUID;
            modelData.setCorrelationUUID(correlationUUID);
        }
        // Events without snapshots keep the last batch id; after the snapshot event above, the
        // next event is numbered 7 and gets correlation id 5.
        modelData.setCorrelationId(currentBatchId);
        this.modelData = modelData;
        //reset unused fields
        this.storageKey = null;
        this.payload = null;
        this.encrypted = false;
        this.compressed = false;
        this.numEventsInBatch = 0;

    }

    /**
     * Builds an event from already-encoded bytes and a storage key; this form is always marked
     * encrypted. batchState keeps the caller's array itself, so the -1 marks made by sendBatch
     * show through that same array.
     */
    public EventImpl(String sessionId, EventType type, byte[] bytes, Payload snapshot,
                     int eventNumber, String storageKey, String correlationId,
                     String encryption, int numEventsInBatch, String integrationId,
                     boolean compress, int[] batchState) {
        this.desc = null;
        this.sessionId = sessionId;
        this.integrationId = integrationId;
        this.type = type;
        this.snapshot = snapshot;
        this.eventNumber = eventNumber;

        this.storageKey = storageKey;
        this.payload = bytes;
        this.encryption = encryption;
        encrypted = true;
        this.compressed = compress;

        if (!TextUtils.isEmpty(correlationId)) {
            this.correlationUuid = UUID.fromString(correlationId);
        }
        this.numEventsInBatch = numEventsInBatch;
        this.batchState = batchState;
    }

    /**
     * Returns the literal text NULL for a null value; toString uses it.
     */
    public static String valueOrNull(Object val) {
        return val != null ? val.toString() : "NULL";
    }

    /**
     * From now on, model-data events without a snapshot carry correlation id -1, until a
     * snapshot-bearing event sets a new batch id.
     */
    public static void invalidateBatchId() {
        currentBatchId = -1;
    }

    /**
     * Restarts numbering so the next model-data event gets 1, and puts the batch id back to 1.
     */
    public static void resetCounters() {
        eventCounter = 1;
        currentBatchId = 1;
    }

    @Override
    public int getSequence() {
        return eventNumber;
    }

    /**
     * Returns 1 while a snapshot is attached and 2 otherwise, so calling clearSnapshot changes the
     * result.
     */
    @Override
    public int getId2() {
        return snapshot == null ? 2 : 1;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Acts only while batchState is null, so it never overrides a state given to a constructor or
     * set earlier. withEndPhase adds a second, pending end entry.
     */
    @Override
    public void setBatchState(boolean withEndPhase) {
        if (this.batchState != null) {
            return;
        }
        if (withEndPhase) {
            this.batchState = new int[]{0, 1};
        } else {
            this.batchState = new int[]{0};
        }
    }

    /**
     * Batch events go through the phase logic in sendBatch; every other type goes through
     * sendEvent.
     */
    @Override
    public boolean send(UploadClient client, ResponseListener listener) {
        if (getType() == EventType.batchEvent) {
            return sendBatch(client, listener);
        }
        return sendEvent(client, listener);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Compares identity fields and contents, payload bytes included. batchState, compressed and
     * modelData take no part, and sessionId must be non-null. Because desc is compared, a
     * model-data event's equality changes once getDesc caches its description.
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        if (another == null || getClass() != another.getClass()) return false;

        EventImpl thatEvent = (EventImpl) another;

        if (eventNumber != thatEvent.eventNumber) return false;
        if (numEventsInBatch != thatEvent.numEventsInBatch) return false;
        if (encrypted != thatEvent.encrypted) return false;
        if (type != thatEvent.type) return false;
        if (!sessionId.equals(thatEvent.sessionId)) return false;
        if (encryption != null ? !encryption.equals(thatEvent.encryption) : thatEvent.encryption != null) return false;
        if (desc != null ? !desc.equals(thatEvent.desc) : thatEvent.desc != null) return false;
        if (snapshot != null ? !snapshot.equals(thatEvent.snapshot) : thatEvent.snapshot != null)
            return false;
        if (storageKey != null ? !storageKey.equals(thatEvent.storageKey) : thatEvent.storageKey != null)
            return false;
        if (integrationId != null ? !integrationId.equals(thatEvent.integrationId) : thatEvent.integrationId != null)
            return false;
        if (!Arrays.equals(payload, thatEvent.payload)) return false;
        return correlationUuid != null ? correlationUuid.equals(thatEvent.correlationUuid) : thatEvent.correlationUuid == null;

    }

    public int[] getBatchState() {
        return batchState;
    }

    /**
     * Never returns null: an absent payload becomes an empty array, so sendBatchPhase can test the
     * length alone.
     */
    @Override
    public byte[] getPayload() {
        return payload == null ? new byte[0] : payload;
    }

    @Override
    public String getId() {
        return getSessionId();
    }

    @Override
    public String getStorageKey() {
        return storageKey;
    }

    /**
     * Mixes the same fields that equals compares, so equal events hash alike; type and sessionId
     * must be non-null.
     */
    @Override
    public int hashCode() {
        int result = eventNumber;
        result = 31 * result + type.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (correlationUuid != null ? correlationUuid.hashCode() : 0);
        result = 31 * result + (desc != null ? desc.hashCode() : 0);
        result = 31 * result + (encryption != null ? encryption.hashCode() : 0);
        result = 31 * result + (snapshot != null ? snapshot.hashCode() : 0);
        result = 31 * result + (storageKey != null ? storageKey.hashCode() : 0);
        result = 31 * result + (integrationId != null ? integrationId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(payload);
        result = 31 * result + (encrypted ? 1 : 0);
        result = 31 * result + numEventsInBatch;
        return result;
    }

    /**
     * Builds the description from modelData on the first call and caches it. After that, changes
     * to modelData, including those made by refreshModelData, no longer reach the returned text.
     */
    public String getDesc() {
        if (desc == null && modelData != null) {
            desc = modelData.toJsonString();
            LOG.log('d', "metadata desc: " + desc);
        }
        return desc;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getEncryption() {
        return encryption;
    }

    @Override
    public int getEventNumber() {
        return eventNumber;
    }

    /**
     * Uploads one phase: the snapshot first, with the listener and flag 1, then the payload bytes
     * with flag 0 and no listener, stopping at the first failure. It returns true if at least one
     * part was sent. With neither a snapshot nor payload bytes it returns false, so sendBatch
     * keeps that phase pending.
     */
    public final boolean sendBatchPhase(UploadClient client, ResponseListener responseListener, boolean beginning) {
        boolean sendSucessSnapshot = false;
        boolean sendSucessMetadata = false;
        if (getSnapshot() != null) {
            sendSucessSnapshot = client.sendMetadata(getSnapshot().getBytes(), getSessionId(), getNumEventsInBatch(), getStorageKey(),
                    1, responseListener, getIntegrationId(), beginning);
            if (!sendSucessSnapshot) {
                LOG.log('e', "Failed sending snapshot of batch event to acme server");
                return false;
            }
        }

        if (getPayload().length > 0) {
            sendSucessMetadata = client.sendMetadata(getPayload(), getSessionId(), getNumEventsInBatch(), getStorageKey(),
                    0, null, getIntegrationId(), beginning);
            if (!sendSucessMetadata) {
                LOG.log('e', "Failed sending metadata of batch event to acme server");
                return false;
            }
        }
        return sendSucessSnapshot || sendSucessMetadata;
    }

    /**
     * Also shrinks getSize, turns getId2 to 2, and leaves only payload bytes for later batch
     * phases.
     */
    @Override
    public void clearSnapshot() {
        snapshot = null;
    }

    /**
     * Sends the begin phase, then the end phase when batchState has two entries, marking each -1
     * once it succeeds so that a retry resends only what failed. For example, state {0, 1} with
     * begin succeeding and end failing becomes {-1, 1} and returns false, and the next call sends
     * only the end.
     */
    public final boolean sendBatch(UploadClient client, ResponseListener responseListener) {
        boolean begin = true;
        boolean end = true;
        if (batchState == null) {
            batchState = new int[]{0};
        }
        //send initial snapshot only once
        if (batchState[0] != -1) {
            begin = sendBatchPhase(client, responseListener, true);
            if (begin) {
                batchState[0] = -1;
            }
        }
        if (batchState.length == 1) {
            // a single-entry state has no end phase
            return begin;
        }
        //send end only once
        if (batchState[1] != -1) {
            // The end phase is tried even if the begin phase just failed in this call; the overall
            // result is true only when both phases are done.
            end = sendBatchPhase(client, responseListener, false);
            if (end) {
                batchState[1] = -1;
            }
        }
        return begin && end;
    }

    @Override
    public int getNumEventsInBatch() {
        return numEventsInBatch;
    }

    /**
     * Reapplies the current static batch id to modelData; it affects the sent text only if getDesc
     * has not yet cached the description.
     */
    @Override
    public void refreshModelData() {
        if (modelData != null) {
            modelData.setCorrelationId(currentBatchId);
        }
    }

    @Override
    public String getIntegrationId() {
        return integrationId;
    }

    /**
     * Returns an empty string, not null, when no correlation UUID was given.
     */
    @Override
    public String getCorrelationId() {
        return correlationUuid != null ? correlationUuid.toString() : "";
    }


    public Payload getSnapshot() {
        return snapshot;
    }

    /**
     * Adds the snapshot size to the description length, and falls back to the payload length only
     * when desc is null or empty. A snapshot of 100 with desc null and 40 payload bytes gives 140.
     * It reads the field directly, so a model-data event counts no description until getDesc has
     * run.
     */
    @Override
    public int getSize() {
        int snapshotSize = snapshot != null ? snapshot.getSize() : 0;
        int modelDataSize = desc != null ? desc.length() : 0;
        if (modelDataSize == 0) {
            modelDataSize = payload != null ? payload.length : 0;
        }
        return snapshotSize + modelDataSize;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    /**
     * modelData is serialized afresh on every call, while desc is shown only as cached.
     */
    @Override
    public String toString() {
        return "EventImpl{" +
                "eventNumber=" + eventNumber +
                ", eventType=" + type.name() +
                ", sessionId='" + sessionId + '\'' +
                ", integrationId='" + valueOrNull(integrationId) + '\'' +
                ", encryption='" + encryption + '\'' +
                ", correlationUUID='" + correlationUuid + '\'' +
                ", desc='" + valueOrNull(desc) + '\'' +
                ", modelData=" + (modelData != null ? modelData.toJsonString() : "NULL") +
                ", visualPayloadSize=" + (snapshot != null ? snapshot.getSize() : 0) +
                ", storageKey='" + valueOrNull(storageKey) + '\'' +
                ", metadataPayLoadSize=" + (payload != null ? payload.length : 0) +
                ", isEncrypted=" + encrypted +
                ", numEventsInBatch=" + numEventsInBatch +
                '}';
    }

    /**
     * Sends the snapshot under the event number and the metadata under the next number, or the
     * metadata alone under the event number when there is no snapshot. Event 5 with a snapshot
     * uses 5 and then 6. The encrypted form sends raw payload bytes with its storage key and
     * compression flag; the other form sends the JSON description from getDesc.
     */
    public final boolean sendEvent(UploadClient client, ResponseListener responseListener) {
        //try to send snapshot. if succeed, send its metadata
        int eventNumber = getEventNumber();
        // eventNumber here is a local copy that the snapshot upload advances; the final field is
        // unchanged.
        if (getSnapshot() != null) {
            boolean sendSnapshotSuccess;
            if (encrypted) {
                sendSnapshotSuccess = client.sendData(getSnapshot().getBytes(), getSessionId(),
                        eventNumber++, storageKey, getCorrelationUuid(), responseListener, getIntegrationId());
            } else {
                sendSnapshotSuccess = client.sendDataWithKey(getSnapshot().getBytes(), getSessionId(),
                        eventNumber++, getCorrelationUuid(), responseListener, getIntegrationId());
            }
            if (!sendSnapshotSuccess) {
                LOG.log('e', "Failed sending snapshot event to orbitra server");
                return false;
            }
        }
        boolean sendMetadataSuccess = false;
        // A NullPointerException while building or sending the metadata is logged and reported as
        // failure instead of being thrown.
        try {
            if (encrypted) {
                sendMetadataSuccess = client.sendJsonMetadata(getPayload(), getSessionId(),
                        eventNumber, getType(), storageKey, getCorrelationUuid(), encryption, null,
                        getIntegrationId(), isCompressed());
            } else {
                sendMetadataSuccess = client.sendJsonEvents(getDesc(), getSessionId(),
                        eventNumber, getType(), getCorrelationUuid(), encryption, null, getIntegrationId());
            }
        } catch (NullPointerException e) {
            LOG.log('e', e.getMessage(), e);
        }
        return sendMetadataSuccess;
    }

    public UUID getCorrelationUuid() {
        return correlationUuid;
    }
}
