package config;

import android.content.Context;

import analytics.store.CryptoRegistry;
import app.report.EventManager;

public class ChallengeKeySource implements AppSettings {

    public final ConfigNode config;
    public final Context context;
    public final EventManager.RequestData requestData;

    public ChallengeKeySource(ConfigNode config, Context context, EventManager.RequestData requestData) {
        this.config = config;
        this.context = context;
        this.requestData = requestData;
    }

    // Derives the challenge key from the configured key once and caches it in the configuration
    @Override
    public String getChallengeKey() {
        String challengeKey = config.getValue("challengeKey");
        if (challengeKey != null) {
            return challengeKey;
        }
        String key = config.getValue("key");
        if (key != null && requestData != null) {
            // The plaintext embeds the application id, so the cached key belongs to this application.
            challengeKey = CryptoRegistry.createDefaultCipher(4, context, key)
                    .encryptToBase64(String.format("GB-AUTH-%s", requestData.getAppId()));
            // Stored back so later calls skip the encryption.
            config.put("challengeKey", challengeKey);
            return challengeKey;
        }
        return null;
    }

}
