/*
 * Runs after Airship is ready. On the first launch it turns on user notifications, and on every
 * launch it registers one AirshipListener for push, push token, notification and channel
 * callbacks. A flag in a private preferences file records that the first launch has happened.
 */
package com.elvoria.gruvr.v11;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class AirshipAutopilot extends Autopilot {
    private final static String NO_BACKUP_PREFERENCES = "com.elvoria.gruvr.v11.no_backup";
    private final static String FIRST_RUN_KEY = "airship_first_run";
    AirshipListener airshipListener;

    @Override
    public void onAirshipReady(UAirship airship) {
        SharedPreferences prefs = UAirship.getApplicationContext()
                .getSharedPreferences(NO_BACKUP_PREFERENCES, Context.MODE_PRIVATE);

        // Enable user notifications once, on the first run
        boolean firstRun = prefs.getBoolean(FIRST_RUN_KEY, true);
        // The flag is written before notifications are enabled, so later launches never re-enable
        // them if the user has turned them off.
        if (firstRun) {
            prefs.edit().putBoolean(FIRST_RUN_KEY, false).apply();

            airship.getPushManager().setUserNotificationsEnabled(true);
        }

        airshipListener = new AirshipListener();
        // The same listener instance fills all four roles, so a new one is created and registered
        // on every ready callback.
        airship.getPushManager().addPushListener(airshipListener);
        airship.getPushManager().addPushTokenListener(airshipListener);
        airship.getPushManager().setNotificationListener(airshipListener);
        airship.getChannel().addChannelListener(airshipListener);
    }
}
