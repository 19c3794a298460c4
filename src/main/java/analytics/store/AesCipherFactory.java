/*
 * Turns a Base64 key string into an AES key and wraps ciphers built from it in an Encryptor.
 * createCipher decodes the key through decodeKey, always builds an encrypt cipher, and adds a
 * decrypt cipher on the same key only when useDecryptCipher is set; getEncodedKey returns the same
 * decoded raw bytes.
 */
package analytics.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import errors.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link CipherProvider} that builds AES ciphers from a Base64-encoded key.
 */
public class AesCipherFactory implements CipherProvider {
    public static final logging.Logger LOG = logging.LoggerFactory.getLogger(AesCipherFactory.class);
    public final boolean useDecryptCipher;

    public AesCipherFactory(boolean useDecryptCipher) {
        this.useDecryptCipher = useDecryptCipher;
    }

    @SuppressLint("GetInstance")
    @Override
    public DataCipher createCipher(Context context, String encodedKey) {
        Cipher encryptCipher = null;
        Cipher decryptCipher = null;
        try {
            final SecretKey encryptKey = decodeKey(encodedKey);
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
            // When false, the Encryptor gets a null decrypt cipher, so its decrypt methods throw
            // CryptoException.
            if (useDecryptCipher) {
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
                decryptCipher.init(Cipher.DECRYPT_MODE, encryptKey);
            }

        } catch (GeneralSecurityException e) {
            LOG.logException('e', "Failed creating AES Cipher encryption object", e);
            // A key of the wrong length, such as decoded bytes that are not 16, 24 or 32 long,
            // fails init and surfaces here as CryptoException.
            throw new CryptoException(e);
        }
        return new Encryptor(encryptCipher, decryptCipher);
    }

    public final SecretKey decodeKey(String encodedKey) {
        // A 16-byte key is 24 Base64 characters long and decodes back to those 16 bytes, an
        // AES-128 key.
        byte[] rawKey = Base64.decode(encodedKey, Base64.DEFAULT);
        return new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
    }

    @Override
    public byte[] getEncodedKey(String encodedKey) {
        return decodeKey(encodedKey).getEncoded();
    }
}
