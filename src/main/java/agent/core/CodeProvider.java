package agent.core;

/**
 * Provides a numeric code.
 */
public interface CodeProvider {

    /**
     * Returns the numeric code carried by the implementing object.
     */
    int getCode();
}
