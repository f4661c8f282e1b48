/*
 * Tracks the app's activities for the SDK. A count of started activities decides whether the app
 * is in the foreground, and the last created or resumed activity is kept as the current one.
 * Listeners are told each time an activity resumes. register seeds this state by reflecting on the
 * activity thread, so it is correct even when init runs after activities already started; later
 * callbacks keep it up to date.
 */
package com.obleno.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities once registered with the Application at SDK init: the current
 * activity, whether the app is in the foreground, and resume callbacks for the SDK's listeners.
 */
public final class AppLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onActivityResumed();
    }

    private static final AppLifecycleMonitor instance = new AppLifecycleMonitor();

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Started minus stopped activities, clamped at zero; any value above zero means foreground.
     */
    private int startedActivities;

    /**
     * Set on create and resume, and cleared only when that same activity is destroyed; pausing
     * leaves it in place.
     */
    public volatile Activity currentActivity;

    public static AppLifecycleMonitor getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isAppOnForeground() {
        return startedActivities > 0;
    }

    /**
     * Registers with the application. Activities started before this sent their callbacks
     * already, so they are read from the activity thread: those not stopped count as started, the
     * one not paused is the current one.
     */
    public void register(Application application) {
        // Unregistering first means a repeated register does not add this monitor twice and
        // receive every callback twice.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
        // Reset before reading, so a repeated register recounts from scratch instead of adding to
        // the old count.
        startedActivities = 0;
        currentActivity = null;
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            for (Object record : ((Map<?, ?>) field(threadClass, "mActivities").get(thread)).values()) {
                Class<?> recordClass = record.getClass();
                if (!field(recordClass, "stopped").getBoolean(record)) {
                    startedActivities++;
                }
                // When several records are not paused, the last one iterated becomes current.
                if (!field(recordClass, "paused").getBoolean(record)) {
                    currentActivity = (Activity) field(recordClass, "activity").get(record);
                }
            }
        } catch (Exception e) {
            // Any reflection failure leaves the count at zero and no current activity; callbacks
            // from this point on still update both.
            Logger.log(LoggingBehavior.ERRORS, "AppLifecycleMonitor", "Could not read the running activities: " + e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        for (Listener listener : listeners) {
            listener.onActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so that a stop of an activity the reflection missed cannot drive the count below
        // zero.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying a background activity leaves the current activity untouched.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
