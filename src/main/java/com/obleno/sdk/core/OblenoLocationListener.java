/*
 * Callback through which a listener is handed each new Location.
 */
package com.obleno.sdk.core;

import android.location.Location;

public interface OblenoLocationListener {
    void onLocationChanged(Location location);
}
