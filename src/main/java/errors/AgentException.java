package errors;

/**
 * Checked failure of the agent. It is a FilterException, so HybridWebViewBridge.matches may throw
 * it where view.helpers.ViewFilter declares FilterException.
 */
public class AgentException extends FilterException {

    public AgentException(String message) {
        super(message);
    }

    public AgentException(Throwable cause) {
        super(cause);
    }
}
