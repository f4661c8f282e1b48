/*
 * Polls the Android location service on a fixed period and forwards each fix to an
 * OblenoLocationListener. It also offers static helpers for the permission check and for the
 * freshest cached fix. The constructor starts a Timer only when coarse or fine permission is
 * granted. Each tick asks for one update, which the system delivers to this object on the main
 * looper, and onLocationChanged passes it on. stop() must be called to end the timer, since
 * nothing else here cancels it.
 */
package com.obleno.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationProvider implements LocationListener {
	static String TAG  			= LocationProvider.class.getSimpleName();
	LocationManager locationManager;
    Timer timer;
	private OblenoLocationListener listener;

	public LocationProvider(Context context, OblenoLocationListener listener, long locationPeriod, Criteria criteria) {
		this.listener 			= listener;
		// Without either permission nothing is set up: locationManager and timer stay null, no
		// location is delivered, and stop() does nothing.
		if (hasLocationPermission(context)) {

			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "startGettingLocation", Logger.Category.APP_LIFE_CYCLE);
			timer = new Timer();
			// Starts at once (delay 0) and repeats every locationPeriod milliseconds; Timer
			// rejects a period of zero or less with IllegalArgumentException. The task runs on the
			// Timer's own thread, but the main looper argument makes the callback arrive on the
			// main thread.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						locationManager.requestSingleUpdate(criteria, LocationProvider.this, Looper.getMainLooper());
					} catch (Exception e) {
						Logger.log(LoggingBehavior.ERRORS, TAG, "Could not start LocationUpdates with " + e.getClass().getSimpleName() + ": " + e.getMessage());
					}
				}
			}, 0, locationPeriod);
		}
	}

	/**
	 * Ends the periodic requests and any pending update; for when the provider is no longer used.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			// Also drops a single-update request still pending, so no fix reaches the listener
			// after stop.
			locationManager.removeUpdates(this);
		}
	}

	public static boolean hasLocationPermission(Context context) {
		boolean hasPermission = hasCoarsePermission(context) || hasFinePermission(context);
		if (!hasPermission) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "location_no_auth", Logger.Category.APP_LIFE_CYCLE);
		}
		return hasPermission;
	}

	public static Location getLastKnownLocation(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked; if none of them has a cached fix the method
			// returns null.
			List<String> providers = locationManager.getProviders(true);
			Location bestLocation = null;
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location == null) {
					continue;
				}
				if (bestLocation == null) {
					bestLocation = location;
				} else if (location.getTime() > 0 && bestLocation.getTime() > 0 && location.getTime() > bestLocation.getTime()) {
					bestLocation = location;
				}
			}
			return bestLocation;
		} catch (SecurityException e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: SecurityException: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	private static boolean hasCoarsePermission(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasFinePermission(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if(listener != null)
		{
			listener.onLocationChanged(loc);
		}
	}

	/**
	 * Provider state changes are ignored; only actual fixes are forwarded.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
