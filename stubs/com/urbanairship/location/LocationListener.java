// Stand-in for Airship's location LocationListener: told of each location fix.
package com.urbanairship.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
