/*
 * Checks the ciphers that CryptoRegistry.createDefaultCipher builds for codes 1 to 5 by pairing an
 * encrypting cipher with a decrypting one. Code 1 is expected to encrypt only and code 5 to do
 * both with the same key. Code 2 needs no key and reverses itself. Code 3 takes a public key and
 * code 4 a private key. getSessionCipher is expected to reuse one cipher per session and code.
 */
package analytics.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import errors.CryptoException;

@RunWith(RobolectricTestRunner.class)
public class CryptoRegistryTest {
    /**
     * Sixteen bytes, the length of a 128-bit AES key, Base64-encoded without line breaks.
     */
    private static final String AES_KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);

    /**
     * Asserting that the sealed text differs from the input first makes a cipher that passes text
     * through unchanged fail.
     */
    private static String roundTrip(DataCipher encrypt, DataCipher decrypt) {
        String sealed = encrypt.encryptToBase64("GB-AUTH-device");
        assertNotEquals("GB-AUTH-device", sealed);
        return decrypt.decryptFromBase64(sealed);
    }

    @Test
    public void eachCodeRoundTrips() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        DataCipher privateCipher = CryptoRegistry.createDefaultCipher(4, null,
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));
        DataCipher aesWithDecrypt = CryptoRegistry.createDefaultCipher(5, null, AES_KEY);
        DataCipher random = CryptoRegistry.createDefaultCipher(2, null, null);

        assertEquals("GB-AUTH-device", roundTrip(CryptoRegistry.createDefaultCipher(1, null, AES_KEY), aesWithDecrypt));
        assertEquals("GB-AUTH-device", roundTrip(aesWithDecrypt, aesWithDecrypt));
        assertEquals("GB-AUTH-device", roundTrip(random, random));
        // What code 3 encrypts with the public key, code 4 decrypts with the private key.
        assertEquals("GB-AUTH-device", roundTrip(CryptoRegistry.createDefaultCipher(3, null, publicKey), privateCipher));
        // code 4 encrypts for the public-key holder (the challenge key)
        Cipher publicDecrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decoding code 4's output and decrypting it with the public key under
        // RSA/ECB/PKCS1Padding expects code 4 to use that padding and unwrapped Base64.
        publicDecrypt.init(Cipher.DECRYPT_MODE, pair.getPublic());
        assertEquals("GB-AUTH-device", new String(publicDecrypt.doFinal(
                Base64.decode(privateCipher.encryptToBase64("GB-AUTH-device"), Base64.NO_WRAP))));
    }

    @Test(expected = CryptoException.class)
    public void encryptOnlyCodeCannotDecrypt() {
        DataCipher cipher = CryptoRegistry.createDefaultCipher(1, null, AES_KEY);
        // Decrypting with a code 1 cipher is expected to throw CryptoException.
        cipher.decryptFromBase64(cipher.encryptToBase64("x"));
    }

    @Test
    public void sessionCipherIsCachedPerSessionAndCode() {
        // The same session id and code give back the identical instance; another session id gives
        // a different cipher.
        DataCipher first = CryptoRegistry.getSessionCipher("s", 2, null, null);
        assertSame(first, CryptoRegistry.getSessionCipher("s", 2, null, null));
        assertNotEquals(first, CryptoRegistry.getSessionCipher("t", 2, null, null));
    }
}
