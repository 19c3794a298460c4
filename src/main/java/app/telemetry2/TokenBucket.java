package app.telemetry2;

/**
 * A rate limiter: holds up to maxTokens, refilled at perSec tokens a second; each action takes one.
 */
public class TokenBucket {

    public final int maxTokens;
    public final double perSec;
    public double tokens;
    public long lastRefill;

    public TokenBucket(int maxTokens, double perSec) {
        this.maxTokens = maxTokens;
        this.perSec = perSec;
        this.tokens = maxTokens;
        this.lastRefill = System.currentTimeMillis();
    }

    /** Takes a token; false when none is left. */
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        tokens = Math.min(maxTokens, tokens + (now - lastRefill) * perSec / 1000.0);
        lastRefill = now;
        if (tokens < 1) {
            return false;
        }
        tokens--;
        return true;
    }
}
