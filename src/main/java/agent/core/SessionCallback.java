package agent.core;

import java.util.Map;

/**
 * Callback for the agent's session events.
 */
public interface SessionCallback {

    /**
     * Warning session callback
     *
     * @param message A warning message
     */
    void onSessionWarning(String message);

    /**
     * Failed session callback
     *
     * @param throwable Exception that caused the session to fail
     */
    void onSessionFailed(Throwable throwable);

    /**
     * Initialized session callback
     */
    void onSessionInitialized();

    /**
     * Excluded session callback
     *
     * @param message - The exclusion message
     * @param exclusionRule - Exclusion rule that triggered the session to be excluded, may be null
     */
    void onSessionExcluded(String message, Map<String,Object> exclusionRule);

    /**
     * Started session callback
     *
     * @param artifacts - Properties of the started session
     */
    void onSessionStarted(Map<String, Object> artifacts);

    /**
     * Stopped session callback
     */
    void onSessionStopped();

    /**
     * Configuration updated callback
     *
     * @param properties - Configuration update properties
     */
    void onConfigurationUpdated(Map<String, Object> properties);
}
