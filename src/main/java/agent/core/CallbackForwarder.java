/*
 * Fans each SessionCallback method out to every registered listener: each override wraps its
 * arguments in a Call lambda, and forward runs it once per listener in the order they were added.
 * An Exception thrown by one listener is logged and the loop goes on to the next, but an Error is
 * not caught and ends the loop.
 */
package agent.core;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Hands each session callback on to every registered {@link SessionCallback}; a listener that
 * throws is logged and the others still get the callback.
 */
public class CallbackForwarder implements SessionCallback {

    public static final Logger LOG = LoggerFactory.getLogger(CallbackForwarder.class);
    public final CopyOnWriteArrayList<SessionCallback> listeners = new CopyOnWriteArrayList<>();

    public void addListener(SessionCallback listener) {
        // Null listeners and listeners already in the list (by equals) are skipped, so each
        // listener gets a given callback only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Lets each override name just the one method to call, while forward supplies the loop and
     * error handling.
     */
    interface Call {
        void on(SessionCallback callback);
    }

    public void forward(Call call) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener added during a forward
        // misses that callback and gets the next one.
        for (SessionCallback listener : listeners) {
            try {
                call.on(listener);
            } catch (Exception e) {
                LOG.logException('e', "Session callback failed", e);
            }
        }
    }

    @Override
    public void onSessionWarning(String message) {
        forward(c -> c.onSessionWarning(message));
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
        forward(c -> c.onSessionFailed(throwable));
    }

    @Override
    public void onSessionInitialized() {
        forward(SessionCallback::onSessionInitialized);
    }

    @Override
    public void onSessionExcluded(String message, Map<String, Object> exclusionRule) {
        forward(c -> c.onSessionExcluded(message, exclusionRule));
    }

    @Override
    public void onSessionStarted(Map<String, Object> artifacts) {
        forward(c -> c.onSessionStarted(artifacts));
    }

    @Override
    public void onSessionStopped() {
        forward(SessionCallback::onSessionStopped);
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> properties) {
        forward(c -> c.onConfigurationUpdated(properties));
    }
}
