/*
 * Same behaviour as BytesHolderA as a separate type: bytes go to ByteArrayBase, and the empty
 * value is ByteEncoder's encoding of an empty string.
 */
package app.codec;

final class BytesHolderB extends ByteArrayBase {
    BytesHolderB(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] emptyBytes() {
        return ByteEncoder.encode("");
    }
}
