/*
 * Applies a pair of ready ciphers to byte arrays and strings, with Base64 text wrappers for
 * storage. The encrypt variants funnel into encrypt and decryptFromBase64 into decrypt, and cipher
 * padding, block-size and Base64 failures are rethrown as CryptoException. Null input returns
 * null, except that the decrypt methods first throw when no decrypt cipher is held.
 */
package analytics.store;

import android.util.Base64;

import errors.CryptoException;

import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts and decrypts data with the given ciphers.
 */

public class Encryptor implements DataCipher {
    public static final logging.Logger LOG = logging.LoggerFactory.getLogger(Encryptor.class);
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    public Encryptor(Cipher encryptCipher, Cipher decryptCipher) {
        // Only both-null is rejected; a null decrypt cipher is allowed for encrypt-only use, as
        // AesCipherFactory builds when its flag is off.
        if (encryptCipher == null && decryptCipher == null) {
            throw new NullPointerException("Cipher encryption expected at least an encryption cipher");
        }
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
    }

    /**
     * Encrypt data using the encryption cipher
     *
     * @param data Data to be encrypted
     * @return Encrypted data
     */
    @Override
    public byte[] encrypt(final byte[] data) {
        if (data == null) {
            return null;
        }

        try {
            byte[] encData;
            LOG.log('d', "About to encrypt %d bytes", data.length);
            // With the AES/PKCS5 padding the factories use, output is rounded up to the next full
            // 16-byte block: 20 bytes become 32, and exactly 16 become 32 because a whole padding
            // block is added.
            encData = encryptCipher.doFinal(data);
            if (LOG.isEnabled()) {
                LOG.log('d', "Size before encryption %d; size after encryption %d", data.length, encData.length);
            }
            return encData;
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log('e', "failed encrypting %d bytes", data.length);
            throw new CryptoException(e);
        }
    }

    @Override
    public String encryptBytesToBase64(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] encryptedBytes = encrypt(bytes);
        String encoded;
        try {
            // NO_WRAP keeps the text on one line; 32 encrypted bytes encode to 44 characters.
            encoded = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (RuntimeException r) {
            throw new CryptoException(r);
        }

        LOG.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encoded.length());
        return encoded;
    }

    @Override
    public String encryptToBase64(String msg) {
        if (msg == null) {
            return null;
        }
        // UTF-8 is fixed here, so the bytes do not depend on the platform default charset.
        byte[] encryptedBytes = encrypt(msg.getBytes(UTF8));
        String encoded;
        try {
            encoded = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (RuntimeException r) {
            throw new CryptoException(r);
        }

        LOG.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encoded.length());
        return encoded;
    }

    /**
     * Decrypt data using the decryption cipher
     */
    public byte[] decrypt(byte[] encodedData) {
        // Checked before the null test, so a null argument still throws when there is no decrypt
        // cipher.
        if (decryptCipher == null) {
            throw new CryptoException("Can't decrypt, missing private key");
        }
        if (encodedData == null) {
            return null;
        }
        LOG.log('d', "About to decrypt %d bytes", encodedData.length);
        try {
            return decryptCipher.doFinal(encodedData);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log('e', "failed decrypting %d bytes", encodedData.length);
            throw new CryptoException(e);
        }
    }

    @Override
    public String decryptFromBase64(String data) {

        if (decryptCipher == null) {
            throw new CryptoException("Can't decrypt, missing private key");
        }
        if (data == null) {
            return null;
        }
        byte[] encodedData;
        byte[] decryptedData;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is rethrown as
            // CryptoException.
            encodedData = Base64.decode(data, Base64.NO_WRAP);
        } catch (RuntimeException r) {
            throw new CryptoException(r);
        }
        decryptedData = decrypt(encodedData);

        String decoded = null;
        if (decryptedData != null) {
            decoded = new String(decryptedData);
            LOG.log('d', "Data decrypted. successfully data size %d", decoded.length());
        } else {
            LOG.log('d', "Failed decrypting data");
        }
        return decoded;
    }

    @Override
    public byte[] encryptString(String encodedData) {
        if (encodedData == null) {
            return null;
        }
        // Uses the platform default charset, unlike encryptToBase64, which fixes UTF-8.
        return encrypt(encodedData.getBytes());
    }
}
