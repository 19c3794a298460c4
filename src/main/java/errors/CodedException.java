package errors;

import agent.core.CodeProvider;

/**
 * Agent failure carrying a numeric code; Agent treats code 1 as non-fatal.
 */
public class CodedException extends AgentException implements CodeProvider {

    public final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
