/*
 * Gathers device and app facts into a fresh map for uploads such as SonarReporter's. Also gives
 * the mapping from the short permission names ads use to Android permission strings.
 */
package com.obleno.sdk.sensor;

import android.content.Context;
import android.os.Build;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.net.AdUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Facts about the device and the app, as uploaded to the SDK server.
 */
public final class DeviceSnapshot {

    public static Map<String, Object> asMap() {
        // The application context must be set, since calling getPackageManager on a null context
        // throws a NullPointerException.
        Context context = OblenoSDK.getApplicationContext();
        // A new map is built on each call, so callers such as SelfDeclaredUrlUpload can add keys
        // to their copy without affecting later snapshots.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("manufacturer", Build.MANUFACTURER);
        map.put("model", Build.MODEL);
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("locale", Locale.getDefault().toString());
        map.put("appName", AdUtils.getAppName(context, context.getPackageManager()));
        map.put("appVersion", AdUtils.getAppVersionString(context));
        map.put("uiMode", AdUtils.getUiModeType(context));
        map.put("internalAvailableBytes", AdUtils.getInternalAvailableBytes());
        map.put("internalTotalBytes", AdUtils.getInternalTotalBytes());
        map.put("externalAvailableBytes", AdUtils.getExternalAvailableBytes(context));
        map.put("externalTotalBytes", AdUtils.getExternalTotalBytes(context));
        return map;
    }

    /**
     * Logical permission names used by ads, each with the Android permission it stands for.
     */
    public static Map<String, String> getPermissionAliases() {
        // Built anew on each call with six entries, so a caller may change the returned map. Keys
        // are the names ads use, e.g. "calendar" maps to WRITE_CALENDAR.
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put("location", "android.permission.ACCESS_FINE_LOCATION");
        aliases.put("calendar", "android.permission.WRITE_CALENDAR");
        aliases.put("camera", "android.permission.CAMERA");
        aliases.put("microphone", "android.permission.RECORD_AUDIO");
        aliases.put("contacts", "android.permission.READ_CONTACTS");
        aliases.put("notifications", "android.permission.POST_NOTIFICATIONS");
        return aliases;
    }
}
