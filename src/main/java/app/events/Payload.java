package app.events;

import java.util.Arrays;

/**
 * Snapshot bytes of an event; only the first size bytes of the buffer are valid.
 */
public class Payload {

    private final byte[] bytes;
    private final int size;

    public Payload(byte[] bytes, int size) {
        this.bytes = bytes;
        this.size = size;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Payload && size == ((Payload) other).size
                && Arrays.equals(bytes, ((Payload) other).bytes);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(bytes) + size;
    }
}
