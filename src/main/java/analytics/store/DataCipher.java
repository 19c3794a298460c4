package analytics.store;

/**
 * Cipher handed to Encryptor.encrypt when event rows are written.
 */
public interface DataCipher {

    byte[] transformBytes(byte[] data);

    String transformString(String text);

    byte[] decodeToBytes(String text);

    String encodeBytes(byte[] data);

    String encodeString(String text);

}
