// Stand-in for Quantcast's QuantcastClient: keeps and logs the analytics session of the visible activity.
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class QuantcastClient {
    private static final String TAG = "QuantcastClient";
    /** Labels of the current session; null when no session is active. */
    private static String[] sessionLabels;

    public static void activityStart(Context context, String apiKey, String userId, String[] labels) {
        sessionLabels = labels == null ? new String[0] : labels.clone();
        Log.i(TAG, "session started labels=" + Arrays.toString(sessionLabels));
    }

    public static void activityStop() {
        if (sessionLabels == null) {
            return;
        }
        Log.i(TAG, "session ended labels=" + Arrays.toString(sessionLabels));
        sessionLabels = null;
    }
}
