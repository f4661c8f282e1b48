// Stand-in for Airship's UALocationManager: hands each location fix to the registered listeners.
package com.urbanairship.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class UALocationManager {
    private final List<LocationListener> listeners = new ArrayList<>();

    public void addLocationListener(LocationListener listener) {
        listeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /** A new fix, given by the host (or a test), reaches every registered listener. */
    public void onLocationUpdate(Location location) {
        for (LocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }
}
