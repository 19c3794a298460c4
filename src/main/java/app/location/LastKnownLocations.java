/*
 * Supplies the two most recent location fixes as an array, indexed by the constants below, plus
 * the latest alone.
 */
package app.location;

import android.location.Location;

public interface LastKnownLocations {
    static final int PREVIOUS_LAST_KNOWN_LOCATION_INDEX = 0;
    static final int LAST_KNOWN_LOCATION_INDEX = PREVIOUS_LAST_KNOWN_LOCATION_INDEX + 1;

    public Location[] get2LastKnownLocations();


    public Location getLastLocation();
}
