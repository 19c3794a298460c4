/*
 * Builds an Encryptor holding AES encrypt and decrypt ciphers, both initialised with the one key
 * the subclass returns from getKey for the given Context; the encodedKey argument of createCipher
 * is not read.
 */
package analytics.store;

import android.annotation.SuppressLint;
import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link CipherProvider} that builds AES ciphers from a key supplied by the subclass.
 */
public abstract class BaseCipherFactory implements CipherProvider {

    public static final logging.Logger LOG = logging.LoggerFactory.getLogger(BaseCipherFactory.class);

    public abstract SecretKey getKey(Context context);

    @SuppressLint("GetInstance")
    @Override
    public DataCipher createCipher(Context context, String encodedKey) {
        final SecretKey encryptKey = getKey(context);
        Cipher encryptCipher = null;
        Cipher decryptCipher = null;

        try {
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
            decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            decryptCipher.init(Cipher.DECRYPT_MODE, encryptKey);

        } catch (GeneralSecurityException e) {
            // The failure is only logged; if it happens before any cipher is assigned, both stay
            // null and the Encryptor constructor throws NullPointerException.
            LOG.logException('e', "Failed creating AES Cipher encryption object using rolled key", e);
        }

        return new Encryptor(encryptCipher, decryptCipher);
    }

    public SecretKey generateKey() {
        final SecureRandom random = new SecureRandom();
        // 16 random bytes give a 128-bit AES key, and each call yields a new one.
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }

    @Override
    public byte[] getEncodedKey(String encodedKey) {
        return generateKey().getEncoded();
    }
}
