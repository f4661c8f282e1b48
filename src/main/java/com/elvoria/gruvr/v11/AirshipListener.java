/*
 * Writes each push, push-token, notification and channel callback from Airship to the Android log
 * under one tag. It stores nothing, forwards nothing and has no other effect.
 */
package com.elvoria.gruvr.v11;

import android.os.Bundle;
import android.util.Log;

import com.urbanairship.channel.AirshipChannelListener;
import com.urbanairship.push.NotificationListener;
import com.urbanairship.push.PushListener;
import com.urbanairship.push.PushTokenListener;

/** Logs what Airship reports: pushes, the push token, notifications and the channel. */
public class AirshipListener implements PushListener, PushTokenListener, NotificationListener, AirshipChannelListener {
    private static final String TAG = "AirshipListener";

    @Override
    public void onPushReceived(Bundle message, boolean notificationPosted) {
        // The Bundle is joined through its toString, so the whole push payload, keys and values,
        // goes into the log line.
        Log.i(TAG, "Push received: " + message + ", notification posted: " + notificationPosted);
    }

    @Override
    public void onPushTokenUpdated(String token) {
        // The token is logged in full, exactly as Airship hands it over.
        Log.i(TAG, "Push token updated: " + token);
    }

    @Override
    public void onNotificationPosted(Bundle message) {
        Log.i(TAG, "Notification posted: " + message);
    }

    @Override
    public void onNotificationOpened(Bundle message) {
        Log.i(TAG, "Notification opened: " + message);
    }

    @Override
    public void onChannelCreated(String channelId) {
        Log.i(TAG, "Channel created: " + channelId);
    }

    @Override
    public void onChannelUpdated(String channelId) {
        Log.i(TAG, "Channel updated: " + channelId);
    }
}
