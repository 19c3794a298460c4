/*
 * Pairs a fixed id with a timestamp that can be updated after creation.
 */
package app.events2;

public class TimestampedId {
    public final String id;
    public long timestamp;

    public TimestampedId(String id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getId() {
        return this.id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
