package config;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import analytics.store.CryptoRegistry;
import analytics.store.DataCipher;

/**
 * The key manager: the cipher that stored events are encrypted with, and the name of its key.
 * With an encryptionPublicKey in the configuration, events are encrypted with a new random AES
 * key (code 1) whose name is that key encrypted with the public key (code 3) in Base64, so only
 * the holder of the private key can read them; without one, events are stored as they are, under
 * an empty key name.
 */
public class Encryptor {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final Pair<String, DataCipher> storageCipher;

    public Encryptor(String keyName, DataCipher cipher) {
        this.storageCipher = new Pair<>(keyName, cipher);
    }

    public static Encryptor fromConfig(ConfigNode config) {
        String publicKey = config.getValue("encryptionPublicKey");
        if (TextUtils.isEmpty(publicKey)) {
            return new Encryptor("", null);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        DataCipher cipher = CryptoRegistry.createDefaultCipher(1, null, Base64.encodeToString(key, Base64.NO_WRAP));
        return new Encryptor(CryptoRegistry.createDefaultCipher(3, null, publicKey).encryptBytesToBase64(key), cipher);
    }

    public Pair<String, DataCipher> getStorageCipher() {
        return storageCipher;
    }

    /**
     * The key name and the ciphers by id; the id is the CryptoRegistry code, "1" for the AES
     * storage cipher. Without a configured key the map is empty.
     */
    public Pair<String, Map<String, DataCipher>> getCiphers() {
        Map<String, DataCipher> ciphers = new HashMap<>();
        if (storageCipher.second != null) {
            ciphers.put("1", storageCipher.second);
        }
        return new Pair<>(storageCipher.first, ciphers);
    }

    public byte[] encrypt(String text, DataCipher cipher) {
        return text == null ? null : encrypt(text.getBytes(UTF8), cipher);
    }

    public byte[] encrypt(byte[] data, DataCipher cipher) {
        return cipher == null ? data : cipher.encrypt(data);
    }
}
