// Stand-in for Airship's UALocationManager: logs the listeners registered and removed, and hands each location fix to them.
package com.urbanairship.location;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UALocationManager {
    private final List<LocationListener> listeners = new ArrayList<>();

    public void addLocationListener(LocationListener listener) {
        listeners.add(listener);
        Log.i("Airship", "location listener added: " + listener.getClass().getName());
    }

    public void removeLocationListener(LocationListener listener) {
        listeners.remove(listener);
        Log.i("Airship", "location listener removed: " + listener.getClass().getName());
    }

    /** A new fix, given by the host (or a test), reaches every registered listener. */
    public void onLocationUpdate(Location location) {
        for (LocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }
}
