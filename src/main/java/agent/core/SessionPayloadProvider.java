/*
 * Holds the customer id and integration list from remote config and combines them with app
 * metadata and the visitor id into request parameters. applyConfig fills these fields and notifies
 * the callback when integrations are present. buildParams returns null until isReady passes for
 * the requested mode.
 */
package agent.core;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.report.EventManager;
import device.DeviceIdStore;
import config.ConfigNode;
import config.ConfigSource;

/**
 * Helper class to extract relevant endpoints and user data from the remote configuration.
 */
public class SessionPayloadProvider implements ConfigSource {
    public final SessionCallback callback;
    public final EventManager.RequestData agentMetadata;
    public final DeviceIdStore sessionInfo;
    public String customerId;
    public Collection<Map<String, String>> integrations;

    public SessionPayloadProvider(SessionCallback callback,
                                  EventManager.RequestData agentMetadata,
                                  DeviceIdStore sessionInfo) {
        this.callback = callback;
        this.agentMetadata = agentMetadata;
        this.sessionInfo = sessionInfo;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Ids match case-insensitively and the first matching entry wins. Null is returned before
     * config arrives or when nothing matches.
     */
    public String getIntegrationDomain(String id) {
        if ((integrations != null) && !integrations.isEmpty()) {
            for (Map<String, String> integration : integrations) {
                String integrationId = integration.get("id");
                if ((integrationId != null) && integrationId.equalsIgnoreCase(id)) {
                    return integration.get("domain");
                }
            }
        }
        return null;
    }

    /**
     * Mode 0 also requires and adds customerId. Any other mode sends only appId, reportUrl and the
     * visitor id as sessionId.
     */
    public Map<String, String> buildParams(int mode) {
        if (!isReady(mode)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("appId", agentMetadata.getAppId());
        headers.put("reportUrl", agentMetadata.getReportUrl());
        headers.put("sessionId", sessionInfo.getVisitorId());
        if (mode == 0) {
            headers.put("customerId", getCustomerId());
        }
        return headers;
    }

    public boolean isReady(int mode) {
        // For example, with all metadata set but no customer id, mode 0 is not ready while mode 1
        // is.
        return !(TextUtils.isEmpty(agentMetadata.getAppId()) ||
                TextUtils.isEmpty(agentMetadata.getReportUrl()) ||
                TextUtils.isEmpty(sessionInfo.getVisitorId()) ||
                (mode == 0 && TextUtils.isEmpty(getCustomerId())));
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.SESSION_DATA_TYPES;
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        this.customerId = (String) configNode.getValue("customerId");
        // Absent integrations default to an empty list. The callback fires on each apply in which
        // at least one integration is present.
        this.integrations = configNode.getList("integrations", Collections.emptyList());
        if (!integrations.isEmpty()) {
            this.callback.onSessionInitialized();
        }
    }
}
