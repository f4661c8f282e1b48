// Stand-in for React Native's ReactContext: the context that holds the JavaScript modules and the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules;
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
        jsModules = new HashMap<>();
    }

    /** A context on {@code base} that shares the JavaScript modules of {@code modulesOf}. */
    protected ReactContext(Context base, ReactContext modulesOf) {
        super(base);
        jsModules = modulesOf.jsModules;
    }

    /** Returns the JavaScript side of {@code type} that the host registered, or null. */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    /** The host gives the JavaScript side of {@code type} here. */
    public <T> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
