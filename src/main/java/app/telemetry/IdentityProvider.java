package app.telemetry;

import java.util.UUID;

/**
 * An event's model data: its JSON text, the correlation UUID and the batch id it belongs to.
 */
public interface IdentityProvider {

    String toJsonString();

    void setCorrelationUUID(UUID uuid);

    void setCorrelationId(int batchId);
}
