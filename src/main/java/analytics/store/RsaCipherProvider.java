/*
 * Turns a Base64 RSA key into encoded key bytes or a DataCipher. Public keys are decoded as X.509
 * and private keys as PKCS#8, and the cipher uses the padding named at construction. Only
 * OAEPPadding, with the SHA-1 spec below, and PKCS1Padding are accepted.
 */
package analytics.store;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import errors.CryptoException;
import logging.Logger;
import logging.LoggerFactory;

public class RsaCipherProvider implements CipherProvider {
    public static final Logger logger = LoggerFactory.getLogger(RsaCipherProvider.class);
    /**
     * Uses SHA-1 for both the OAEP digest and MGF1, with the default empty label. It is applied
     * only when the padding is OAEPPadding.
     */
    public static final OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    public final boolean isPublic;
    public final String padding;

    public RsaCipherProvider(boolean isPublic, String padding) {
        this.isPublic = isPublic;
        this.padding = padding;
    }

    public static Key decodeKey(String encodedKey, boolean isPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Android Base64 decoding throws IllegalArgumentException on malformed input. Neither
        // createCipher nor getEncodedKey catches it, so malformed text surfaces as that exception.
        EncodedKeySpec keySpec = buildKeySpec(Base64.decode(encodedKey, Base64.DEFAULT), isPublic);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return isPublic ? keyFactory.generatePublic(keySpec) : keyFactory.generatePrivate(keySpec);
    }

    public static EncodedKeySpec buildKeySpec(byte[] encodedKey, boolean isPublic) {
        return isPublic ? new X509EncodedKeySpec(encodedKey) : new PKCS8EncodedKeySpec(encodedKey);
    }

    public static Cipher initCipher(int mode, Key key, String padding) {
        try {
            Cipher cipher = Cipher.getInstance(String.format("RSA/ECB/%s", padding));
            // An unknown padding name can already fail in getInstance, whose security exception is
            // wrapped below, or it reaches the final branch; both paths end in CryptoException.
            if("OAEPPadding".equals(padding)) {
                cipher.init(mode, key, oaepSpec);
            } else if("PKCS1Padding".equals(padding)) {
                cipher.init(mode, key);
            } else {
                throw new CryptoException(String.format("Unknown padding scheme %s", padding));
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            logger.log('e', "Failed creating Cipher encryption object %s", e.getMessage());
            throw new CryptoException(e);
        }
    }

    // A public key only encrypts; a private key gets a decrypting cipher as well
    @Override
    public DataCipher createCipher(Context context, String encodedKey) {
        try {
            // One decoded key serves both ciphers of a private-key provider.
            Key key = decodeKey(encodedKey, isPublic);
            if(isPublic) {
                Cipher encryptCipher = initCipher(Cipher.ENCRYPT_MODE, key, padding);
                return new Encryptor(encryptCipher, null);
            } else {
                Cipher encryptCipher = initCipher(Cipher.ENCRYPT_MODE, key, padding);
                Cipher decryptCipher = initCipher(Cipher.DECRYPT_MODE, key, padding);
                return new Encryptor(encryptCipher, decryptCipher);
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.log('e', "Exception %s when trying to generate public RSA key", e.getMessage());
            throw new CryptoException("Could not init encryption keys");
        }
    }

    @Override
    public byte[] getEncodedKey(String encodedKey) {
        try {
            return decodeKey(encodedKey, isPublic).getEncoded();
        } catch (GeneralSecurityException e) {
            logger.log('e', "Could not initialize key type %s", isPublic ? "PUBLIC" : "PRIVATE");
        }
        return new byte[0];
    }
}
