/*
 * Encrypts bytes or strings, with Base64 text variants, and decrypts Base64 text back.
 */
package analytics.store;

public interface DataCipher {

    byte[] encrypt(byte[] data);

    String encryptToBase64(String text);

    byte[] encryptString(String text);

    String encryptBytesToBase64(byte[] data);

    String decryptFromBase64(String text);

}
