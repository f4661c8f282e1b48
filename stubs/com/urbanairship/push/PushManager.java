// Stand-in for Airship's PushManager: keeps the notifications flag and the registered push listeners.
package com.urbanairship.push;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
    private boolean userNotificationsEnabled;
    private final List<PushListener> pushListeners = new ArrayList<>();
    private final List<PushTokenListener> pushTokenListeners = new ArrayList<>();
    private NotificationListener notificationListener;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void addPushListener(PushListener listener) {
        pushListeners.add(listener);
    }

    public List<PushListener> getPushListeners() {
        return pushListeners;
    }

    public void addPushTokenListener(PushTokenListener listener) {
        pushTokenListeners.add(listener);
    }

    public List<PushTokenListener> getPushTokenListeners() {
        return pushTokenListeners;
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }
}
