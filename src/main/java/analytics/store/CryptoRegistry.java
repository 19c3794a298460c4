/*
 * Maps integer algorithm codes to cipher providers and hands out ciphers, either built fresh or
 * cached per session string. The static helpers forward to one shared instance, so a cipher cached
 * through getSessionCipher or registerCipher is seen by every caller of that instance. Codes 1 and
 * 5 use AesCipherFactory with its flag false or true, code 2 uses AesKeyProvider, and codes 3 and
 * 4 use RsaCipherProvider with a public or a private key.
 */
package analytics.store;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CryptoRegistry {
    public final Map<Integer, CipherProvider> providers;
    /**
     * The outer key is the session string and the inner key is the algorithm code;
     * getSessionCiphers creates each inner map on first access.
     */
    public final Map<String, Map<Integer, DataCipher>> sessionCiphers;

    /**
     * Read only to put a readable algorithm name into the missing-key error in getCipher.
     */
    public static final Map<Integer, String> algorithmNames = new HashMap<>();
    private static final int CUSTOM_KEY_AES_ENCRYPTION = 1;
    private static final int AES_KEY_GENERATION = 2;
    private static final int RSA_PUBLIC_KEY_ENCRYPTION = 3;
    private static final int RSA_PRIVATE_KEY_ENCRYPTION = 4;
    private static final int CUSTOM_KEY_AES_WITH_DECRYPTION = 5;

    static {
        algorithmNames.put(CUSTOM_KEY_AES_ENCRYPTION, "Symmetric AES Algorithm Generator from provided key");
        algorithmNames.put(CUSTOM_KEY_AES_WITH_DECRYPTION, "Symmetric AES Algorithm Generator from provided key, support decryption");
        algorithmNames.put(AES_KEY_GENERATION, "Symmetric AES key Generator");
        algorithmNames.put(RSA_PUBLIC_KEY_ENCRYPTION, "Symmetric RSA Algorithm Generator from public key");
        algorithmNames.put(RSA_PRIVATE_KEY_ENCRYPTION, "Symmetric RSA Algorithm Generator from private key");
    }

    public final static CryptoRegistry instance = new CryptoRegistry();

    @SuppressLint("UseSparseArrays")
    public CryptoRegistry() {
        providers = new HashMap<>();
        providers.put(CUSTOM_KEY_AES_ENCRYPTION, new AesCipherFactory(false));
        providers.put(CUSTOM_KEY_AES_WITH_DECRYPTION, new AesCipherFactory(true));
        providers.put(AES_KEY_GENERATION, new AesKeyProvider());
        providers.put(RSA_PUBLIC_KEY_ENCRYPTION, new RsaCipherProvider(true, "PKCS1Padding"));
        providers.put(RSA_PRIVATE_KEY_ENCRYPTION, new RsaCipherProvider(false, "PKCS1Padding"));
        sessionCiphers = new HashMap<>();
    }

    public static DataCipher createDefaultCipher(int algo, Context context, String key) {
        return instance.createCipher(algo, context, key);
    }

    public static DataCipher getSessionCipher(String session, int algo, Context context, String key) {
        return instance.getCipher(session, algo, context, key);
    }

    /**
     * Overwrites any cached cipher for that session and code. getCipher still rejects a code that
     * is absent from providers, even if a cipher was registered for it.
     */
    public static void registerCipher(String session, int algo, DataCipher cipher) {
        instance.getSessionCiphers(session).put(algo, cipher);
    }

    public static byte[] getEncodedKey(int algo, String key) {
        return instance.fetchEncodedKey(algo, key);
    }

    public final Map<Integer, DataCipher> getSessionCiphers(String session) {
        Map<Integer, DataCipher> sessionCiphers = this.sessionCiphers.get(session);
        if(sessionCiphers == null) {
            sessionCiphers = new HashMap<>();
            this.sessionCiphers.put(session, sessionCiphers);
        }

        return sessionCiphers;
    }

    public final DataCipher createCipher(int algo, Context context, String key) {
        // There is no support check here. An unknown code makes providers.get return null, so the
        // call throws NullPointerException rather than IllegalArgumentException.
        return providers.get(algo).createCipher(context, key);
    }

    // Cached per session and algorithm; created on first use
    public final DataCipher getCipher(String session, int algo, Context context, String key) {
        if (!providers.containsKey(algo)) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algo));
        }

        Map<Integer, DataCipher> sessionCiphers = getSessionCiphers(session);
        DataCipher cipher = sessionCiphers.get(algo);

        if (cipher == null) {
            // Only codes 1, 3 and 4 demand a key; codes 2 and 5 may pass null through to their
            // provider. The check runs only when nothing is cached, so a later call with a
            // different or null key gets the first cipher back.
            if (key == null && (CUSTOM_KEY_AES_ENCRYPTION == algo || RSA_PUBLIC_KEY_ENCRYPTION == algo || RSA_PRIVATE_KEY_ENCRYPTION == algo)) {
                throw new NullPointerException(String.format("Algorithm %s require a key which was not provided", algorithmNames.get(algo)));
            }

            cipher = createCipher(algo, context, key);
            sessionCiphers.put(algo, cipher);
        }

        return cipher;
    }

    public final byte[] fetchEncodedKey(int algo, String key) {
        CipherProvider provider = providers.get(algo);

        if(provider == null) {
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", algo));
        }

        return provider.getEncodedKey(key);
    }
}
