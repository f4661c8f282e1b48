/*
 * Android application class for the React Native host: on creation it starts Airship through
 * Autopilot, and it hands React the app's one package of native modules and views.
 */
package com.elvoria.gruvr.v11;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.urbanairship.Autopilot;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Autopilot.automaticTakeOff(this);
    }

    @Override
    public List<ReactPackage> getPackages() {
        return Collections.singletonList(new MainPackage());
    }
}
