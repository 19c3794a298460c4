/*
 * Reports the device's active network as a ConnectionType, as that type's name or as a mobile
 * subtype, each read through getNetworkInfo. Without ACCESS_NETWORK_STATE that method returns
 * null, which getConnectionType turns into Unknown and getConnectionSubType turns into null.
 */
package app.telemetry2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection.
 */
public final class ContextInfo {

    public enum ConnectionType {
        Unknown, NotConnected, Wifi, Mobile, Ethernet, Other
    }

    private ContextInfo() {
    }

    /** Unknown without ACCESS_NETWORK_STATE, since the state can't be read then. */
    @SuppressWarnings("deprecation")
    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            // With the permission, a missing active network means the device is offline. Without
            // it nothing can be known, so the same null info gives two different answers.
            return hasNetworkStatePermission(context) ? ConnectionType.NotConnected : ConnectionType.Unknown;
        }
        if (!info.isConnected()) {
            return ConnectionType.NotConnected;
        }
        // A connected network is mapped by its type; any other type, such as a VPN or Bluetooth
        // link, becomes Other.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.Mobile;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.Ethernet;
            default:
                return ConnectionType.Other;
        }
    }

    public static String getConnection(Context context) {
        // Gives the enum constant's name, for example "Wifi" or "NotConnected".
        return getConnectionType(context).name();
    }

    /** The mobile network type name ("LTE", ...), or null when not on a mobile network. */
    @SuppressWarnings("deprecation")
    public static String getConnectionSubType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : null;
    }

    public static boolean hasNetworkStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context) {
        // The permission is checked first because reading the active network without it throws a
        // SecurityException.
        if (!hasNetworkStatePermission(context)) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
