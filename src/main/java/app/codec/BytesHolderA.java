/*
 * Hands its bytes to ByteArrayBase and defines its empty value as ByteEncoder's encoding of an
 * empty string.
 */
package app.codec;

final class BytesHolderA extends ByteArrayBase {
    BytesHolderA(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] emptyBytes() {
        return ByteEncoder.encode("");
    }
}
