/*
 * Turns a key string into encoded key bytes or into a ready DataCipher.
 */
package analytics.store;

import android.content.Context;

public interface CipherProvider {

    byte[] getEncodedKey(String key);

    DataCipher createCipher(Context context, String key);

}
