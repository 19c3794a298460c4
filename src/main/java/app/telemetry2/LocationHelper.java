/*
 * Reads the device's most recent cached location, without asking for a fresh fix, and copies its
 * coordinates into a DeviceInfo. getLastKnownLocation first checks ACCESS_FINE_LOCATION through
 * the PermissionChecker. It then queries enabled providers in list order and takes the first
 * non-null last-known fix. addLocation calls it and leaves DeviceInfo untouched when nothing is
 * found.
 */
package app.telemetry2;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PermissionChecker;
import app.telemetry.DeviceInfo;

public class LocationHelper {
    
    public final Logger log = LoggerFactory.getLogger(LocationHelper.class);

    public final Location getLastKnownLocation(Context context, PermissionChecker permissionChecker) {
        // Without fine-location permission, no LocationManager call is made and null is returned.
        if (!permissionChecker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            log.log('i', "Application doesn't have %S permission", Manifest.permission.ACCESS_FINE_LOCATION);
            return null;
        }

        log.log('i', "Application has %s permission, fetching location info.", Manifest.permission.ACCESS_FINE_LOCATION);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> matchingProviders = locationManager.getProviders(true /* enabledOnly */);

        if (matchingProviders != null && matchingProviders.size() != 0) {
            for (String provider : matchingProviders) {
                // The passive provider is skipped, so only providers that produce their own fixes
                // are asked.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }

                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    log.log('i', "Fetched location object %s using provider %s", location, provider);
                    return location;
                }
            }
            log.log('w', "Failed to fetched location object");
            return null;
        } else {
            log.log('w', "No enabled providers, location info won't be fetched");
            return null;
        }
    }

    public void addLocation(DeviceInfo deviceInfo, Context context, PermissionChecker permissionChecker) {
        Location loc = getLastKnownLocation(context, permissionChecker);
        if (loc != null) {
            // Longitude and latitude are set only together, from the same fix.
            deviceInfo.setLongitude(loc.getLongitude());
            deviceInfo.setLatitude(loc.getLatitude());
        }
    }
}
