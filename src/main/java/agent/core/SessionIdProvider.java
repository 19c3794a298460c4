package agent.core;

/**
 * Simple contract to retrieve the current session id
 */
public interface SessionIdProvider {

     /**
      * Returns the identifier of the current session.
      */
     String getSessionId();
}
