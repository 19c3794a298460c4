/*
 * Holds an Event so it can cross a Parcel: writeToParcel picks the full layout for encrypted
 * events and the compact one otherwise, and CREATOR reads the marker byte back and dispatches to
 * the matching reader. The full layout carries the raw payload, storage key and compressed flag,
 * while the compact layout carries the description string instead. Each reader must consume fields
 * in exactly the order its writer produced them, so a change on one side needs the same change on
 * the other.
 */
package app.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.events2.EventType;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Carries an Event across a Parcel in one of two layouts, chosen by a leading byte.
 */
public class ParcelableEvent implements Parcelable {
    public static final Logger LOG = LoggerFactory.getLogger(ParcelableEvent.class);

    /**
     * Any exception while reading, such as an out-of-range type ordinal, is logged and turns into
     * a null result instead of propagating.
     */
    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {
        @Override
        public ParcelableEvent createFromParcel(Parcel in) {
            try {
                // the leading byte tells the full (1) from the compact (0) layout
                if (in.readByte() == 1) {
                    return ParcelableEvent.readFullEvent(in);
                }

                return ParcelableEvent.readCompactEvent(in);
            } catch (Exception e) {
                ParcelableEvent.getLog().log('e', "exception %s when creating event from parcel", new Object[]{e.getMessage()});
                return null;
            }
        }

        @Override
        public ParcelableEvent[] newArray(int size) {
            return new ParcelableEvent[size];
        }
    };

    public final Event event;

    public static ParcelableEvent readFullEvent(Parcel in) {
        return readFullEventBody(in);
    }

    public static Logger getLog() {
        return LOG;
    }

    public static ParcelableEvent readCompactEvent(Parcel in) {
        return readCompactEventBody(in);
    }

    public ParcelableEvent(Event event) {
        this.event = event;
    }

    /**
     * Mirrors writeFullEvent after its marker byte. The type is restored by ordinal, so
     * EventType's constant order must agree on both ends. The size int comes before the array's
     * own length prefix from writeByteArray, and readByteArray fails when the two disagree.
     */
    public static ParcelableEvent readFullEventBody(Parcel in) {
        String sessionId = in.readString();
        String integrationId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();
        EventType eventType = EventType.values()[in.readInt()];
        int sizeBytes = in.readInt();
        byte[] bytes = new byte[sizeBytes];
        in.readByteArray(bytes);
        int eventNumber = in.readInt();
        int numEventsInBatch = in.readInt();
        int pageStateSize = in.readInt();
        byte[] stateBytes = null;
        // A page state size of 0 means none was written, so no array is read and the page state
        // stays null.
        if (pageStateSize != 0) {
            stateBytes = new byte[pageStateSize];
            in.readByteArray(stateBytes);
        }

        String storageKey = in.readString();
        boolean isCompressed = in.readByte() == 1;
        Payload pageState = pageStateSize != 0 ? new Payload(stateBytes, pageStateSize) : null;
        return new ParcelableEvent(new EventImpl(sessionId, eventType, bytes, pageState, eventNumber, storageKey, correlationId, encryption, numEventsInBatch, integrationId, isCompressed, null));
    }

    /**
     * Mirrors writeCompactEvent after its marker byte; it has no payload, storage key or
     * compressed flag and builds the event from the description string.
     */
    public static ParcelableEvent readCompactEventBody(Parcel in) {
        String sessionId = in.readString();
        String integrationId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();
        EventType eventType = EventType.values()[in.readInt()];
        String desc = in.readString();
        int eventNumber = in.readInt();
        int numEventsInBatch = in.readInt();
        int pageStateSize = in.readInt();
        byte[] stateBytes = null;
        if (pageStateSize != 0) {
            stateBytes = new byte[pageStateSize];
            in.readByteArray(stateBytes);
        }

        Payload pageState = pageStateSize != 0 ? new Payload(stateBytes, pageStateSize) : null;
        return new ParcelableEvent(new EventImpl(sessionId, eventType, desc, pageState, eventNumber, correlationId, encryption, numEventsInBatch, integrationId));
    }

    public Event getEvent() {
        return this.event;
    }

    /**
     * No file descriptors are flattened, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes marker 1, then the fields in the order readFullEventBody expects. Only the first
     * getSize bytes of the page state array are written, which matches the array size the reader
     * allocates.
     */
    public final void writeFullEvent(Parcel parcel) {
        parcel.writeByte((byte) 1);
        parcel.writeString(this.event.getSessionId());
        parcel.writeString(this.event.getIntegrationId());
        parcel.writeString(this.event.getEncryption());
        parcel.writeString(this.event.getCorrelationId());
        parcel.writeInt(this.event.getType().ordinal());
        byte[] payload = this.event.getPayload();
        parcel.writeInt(payload.length);
        parcel.writeByteArray(payload);
        parcel.writeInt(this.event.getEventNumber());
        parcel.writeInt(this.event.getNumEventsInBatch());
        Payload pageState = this.event.getSnapshot();
        if (pageState != null) {
            parcel.writeInt(pageState.getSize());
            parcel.writeByteArray(pageState.getBytes(), 0, pageState.getSize());
        } else {
            parcel.writeInt(0);
        }

        parcel.writeString(this.event.getStorageKey());
        parcel.writeByte((byte) (this.event.isCompressed() ? 1 : 0));
    }

    /**
     * Writes marker 0, then the compact fields in the order readCompactEventBody expects; nothing
     * follows the page state.
     */
    public final void writeCompactEvent(Parcel parcel) {
        parcel.writeByte((byte) 0);
        parcel.writeString(this.event.getSessionId());
        parcel.writeString(this.event.getIntegrationId());
        parcel.writeString(this.event.getEncryption());
        parcel.writeString(this.event.getCorrelationId());
        parcel.writeInt(this.event.getType().ordinal());
        parcel.writeString(this.event.getDesc());
        parcel.writeInt(this.event.getEventNumber());
        parcel.writeInt(this.event.getNumEventsInBatch());
        Payload pageState = this.event.getSnapshot();
        if (pageState != null) {
            parcel.writeInt(pageState.getSize());
            parcel.writeByteArray(pageState.getBytes(), 0, pageState.getSize());
        } else {
            parcel.writeInt(0);
        }

    }

    /**
     * Rejects an event that lacks a session id, or lacks both description and payload, with
     * IllegalArgumentException. Exceptions while writing are logged and not rethrown.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if ((this.event.getDesc() != null || this.event.getPayload() != null)
                && this.event.getSessionId() != null) {
            try {
                if (this.event.isEncrypted()) {
                    writeFullEvent(parcel);
                } else {
                    writeCompactEvent(parcel);
                }
            } catch (Exception e) {
                LOG.log('e', "exception %s when writing event to parcel", new Object[]{e.getMessage()});
            }

        } else {
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");
        }
    }
}
