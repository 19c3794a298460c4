/*
 * Answers getKey with the result of the inherited generateKey; the context argument is ignored.
 */
package analytics.store;

import android.content.Context;

import javax.crypto.SecretKey;

public class AesKeyProvider extends BaseCipherFactory {
    @Override
    public SecretKey getKey(Context context) {
        return generateKey();
    }
}
