// Stand-in for Airship's UAirship: the shared push-service instance with its push, channel and location managers.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

/**
 * Each takeOff here replaces the shared instance, whereas Airship's own takeOff ignores every call
 * after the first.
 */
public class UAirship {
    private static UAirship shared;

    private final Application application;
    private final PushManager pushManager = new PushManager();
    private final AirshipChannel channel = new AirshipChannel();
    private final UALocationManager locationManager = new UALocationManager();

    private UAirship(Application application) {
        this.application = application;
    }

    static UAirship takeOff(Application application) {
        shared = new UAirship(application);
        return shared;
    }

    static boolean isFlying(Application application) {
        return shared != null && shared.application == application;
    }

    /** The instance made at take-off; throws before it. */
    public static UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("Airship has not taken off");
        }
        return shared;
    }

    public static Context getApplicationContext() {
        return shared().application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }
}
