/*
 * Keeps visitor, session and device identifiers as random UUID strings. The device ID is cached in
 * memory and persisted under the device_id key of a preference store. The visitor ID is created on
 * first read, and a session ID exists only once renewSessionId has been called. resetIds replaces
 * the visitor ID and, if a session is active, the session ID.
 */
package device;

import android.content.Context;

import java.util.UUID;

import app.telemetry2.PreferenceStore;

/**
 * Stores and handles the logic of the different IDs of the visitor
 */
public class DeviceIdStore {
    public String visitorId;
    public String sessionId;
    public String deviceId;

    public String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        return resolveDeviceId(new PreferenceStore(context));
    }

    /**
     * Returns a stored ID without caching it here; only when none is stored does it create,
     * persist and cache a new one.
     */
    public final String loadDeviceId(PreferenceStore store) {
        String storedId = store.getString("device_id");
        if (storedId != null) {
            return storedId;
        }
        return createDeviceId(store);
    }

    public synchronized String renewSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public final String createDeviceId(PreferenceStore store) {
        deviceId = UUID.randomUUID().toString();
        store.putString("device_id", deviceId);
        return deviceId;
    }

    public void setVisitorId(String id) {
        this.visitorId = id;
    }

    /**
     * Null until renewSessionId has run.
     */
    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String resolveDeviceId(PreferenceStore store) {
        if (deviceId != null) {
            return deviceId;
        }
        deviceId = loadDeviceId(store);
        return deviceId;
    }

    public synchronized String getVisitorId() {
        if (this.visitorId == null) {
            this.setVisitorId(UUID.randomUUID().toString());
        }
        return this.visitorId;
    }

    public synchronized void resetIds() {
        this.setVisitorId(UUID.randomUUID().toString());
        if (sessionId != null) {
            sessionId = UUID.randomUUID().toString();
        }
    }
}
