package com.elvoria.gruvr.v11;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The app's native module (the ads SDK bridge) and its companion ad view for JavaScript. */
public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new OblenoHelper for each React context this package is asked for.
        return Collections.singletonList(new OblenoHelper(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The only native view manager that JavaScript can use.
        return Collections.singletonList(new CompanionAdViewManager());
    }
}
