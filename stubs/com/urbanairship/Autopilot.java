// Stand-in for Airship's Autopilot: takes Airship off at application start with the autopilot named in the manifest.
package com.urbanairship;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class Autopilot {

    public abstract void onAirshipReady(UAirship airship);

    /**
     * Makes the shared UAirship of {@code application} once and hands it to a new instance of the
     * class named by the manifest's {@code com.urbanairship.autopilot} meta-data.
     */
    public static void automaticTakeOff(Application application) {
        if (UAirship.isFlying(application)) {
            return;
        }
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString("com.urbanairship.autopilot");
            UAirship airship = UAirship.takeOff(application);
            if (name == null) {
                Log.w("Airship", "No autopilot in the manifest");
                return;
            }
            Autopilot autopilot = (Autopilot) Class.forName(name).getDeclaredConstructor().newInstance();
            autopilot.onAirshipReady(airship);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Airship autopilot failed", e);
        }
    }
}
