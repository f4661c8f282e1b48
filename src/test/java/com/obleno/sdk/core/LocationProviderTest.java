/*
 * Runs LocationProvider against Robolectric's shadow LocationManager. Each test sets location
 * permission and provider state on the shadows. It then simulates fixes on the main looper and
 * collects what the provider passes to heard::add. getLastKnownLocation is checked on its own as a
 * static call.
 */
package com.obleno.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LocationProvider's periodic fixes and their stop, the permission gate and the newest last known fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Fixes the provider reported, in delivery order; heard.get(1) is the second fix heard.
     */
    private final List<Location> heard = new CopyOnWriteArrayList<>();

    @Test
    public void withPermissionEachPeriodAsksForAFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // deliverUntilHeard offers each fix again and again until the count is reached, so the
        // test does not rely on exactly when the provider's next request is active.
        LocationProvider provider = new LocationProvider(app, heard::add, 300, new Criteria());
        deliverUntilHeard(1, fix(LocationManager.GPS_PROVIDER, 1000));
        deliverUntilHeard(2, fix(LocationManager.GPS_PROVIDER, 2000));
        // once stopped, no more fixes are asked for
        provider.stop();
        // After stop the count never reaches 3, so this call runs its full 40 rounds and heard
        // keeps its two fixes.
        deliverUntilHeard(3, fix(LocationManager.GPS_PROVIDER, 3000));

        assertEquals(2, heard.size());
        assertEquals(2000, heard.get(1).getTime());
    }

    @Test
    public void withoutPermissionNothingIsAsked() throws Exception {
        new LocationProvider(app, heard::add, 300, new Criteria());
        // Without ACCESS_FINE_LOCATION granted, the full 2 s of offered fixes reach nothing.
        deliverUntilHeard(1, fix(LocationManager.GPS_PROVIDER, 1000));

        assertTrue(heard.isEmpty());
    }

    @Test
    public void lastKnownLocationIsTheNewestOfTheEnabledProviders() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Passive holds the newest fix (3000) but is disabled; of GPS (1000) and network (2000)
        // the newer one, 2000, must win.
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 3000));

        assertEquals(2000, LocationProvider.getLastKnownLocation(app).getTime());
    }

    /** Offers the fix every 50 ms, for 2 s at most, until the listener has heard that many. */
    private void deliverUntilHeard(int count, Location location) throws InterruptedException {
        // 40 rounds of 50 ms give the 2 s bound. Idling before the fix runs what the provider
        // queued on the main looper, and idling after runs what the fix itself queued.
        for (int i = 0; i < 40 && heard.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only provider and time are set; time is the value the assertions compare.
     */
    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setTime(time);
        return location;
    }
}
