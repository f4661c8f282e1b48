// Stand-in for Airship's PushManager: keeps and logs the notifications flag and the registered push listeners.
package com.urbanairship.push;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are stored and logged, but no event ever reaches them here.
 */
public class PushManager {
    private static final String TAG = "Airship";
    private boolean userNotificationsEnabled;
    private final List<PushListener> pushListeners = new ArrayList<>();
    private final List<PushTokenListener> pushTokenListeners = new ArrayList<>();
    private NotificationListener notificationListener;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
        Log.i(TAG, "user notifications " + (enabled ? "enabled" : "disabled"));
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void addPushListener(PushListener listener) {
        pushListeners.add(listener);
        Log.i(TAG, "push listener added: " + listener.getClass().getName());
    }

    public List<PushListener> getPushListeners() {
        return pushListeners;
    }

    public void addPushTokenListener(PushTokenListener listener) {
        pushTokenListeners.add(listener);
        Log.i(TAG, "push token listener added: " + listener.getClass().getName());
    }

    public List<PushTokenListener> getPushTokenListeners() {
        return pushTokenListeners;
    }

    /**
     * Null throws here through getClass(), whereas Airship takes null to clear the listener.
     */
    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
        Log.i(TAG, "notification listener set: " + listener.getClass().getName());
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }
}
