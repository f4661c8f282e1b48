/*
 * Asks the user for the Android runtime permissions an ad names, then reports for each name
 * whether it ended up granted or denied. start() resolves each listed name to a permission the
 * app's manifest requests, keeps those not yet granted, and requests them on the current Activity.
 * The fields context, permissions, requestedNames and requestTime carry that state to
 * permissionCallback. That callback runs on the next app resume, sends one event per permission
 * and completes the action.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.core.AppLifecycleMonitor;
import com.obleno.sdk.core.SdkConstants;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensor.DeviceSnapshot;
import com.obleno.sdk.interactiveAds.actions.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public final class PermissionAction extends Action {
    Context context;
    JSONArray permissionNames;
    List<String> permissions;
    /** The listed name that each entry of permissions was requested for, at the same index. */
    List<String> requestedNames;
    String logTag = this.getClass().getSimpleName();

    private String listKey = "list";
    String grantedValue = "granted";
    String deniedValue = "denied";
    String settingsValue = "sendToSettings";

    /**
     * Maps listed names to the text matched against manifest permission names; a name with no
     * entry is matched as written.
     */
    private Map<String, String> aliases = DeviceSnapshot.getPermissionAliases();

    long requestTime;
    boolean permissionsRequested = false;

    public PermissionAction(AdAction adAction) {
        super(adAction);
    }

    @Override
    public final void start(Context context) {
        Map<String, String> params = adAction.params;
        if (params.containsKey(listKey)) {
            this.context = context;
            try {
                // The "list" value must be a JSON array string, for example ["camera"]; a parse
                // error lands in the catch below.
                permissionNames = new JSONArray(params.get(listKey));
                Activity activity = OblenoSDK.getInteractiveAdsManager().activityTracker.currentActivity;
                if (activity != null) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    if (packageInfo.requestedPermissions != null) {
                        permissions = new ArrayList<>();
                        requestedNames = new ArrayList<>();
                        for (int i = 0; i < permissionNames.length(); i ++) {
                            // Each listed name takes the first manifest permission whose
                            // lower-cased name contains the lower-cased resolved name, so "camera"
                            // matches "android.permission.CAMERA"; the break stops at that first
                            // hit even when it is already granted.
                            for(String androidPermission : packageInfo.requestedPermissions) {
                                String logicalPermission = aliases.get(permissionNames.getString(i));

                                if (logicalPermission == null) {
                                    logicalPermission = permissionNames.getString(i);
                                }

                                if (androidPermission.toLowerCase(Locale.ROOT).contains(logicalPermission.toLowerCase(Locale.ROOT))) {
                                    // Only denied permissions are requested, and permissions and
                                    // requestedNames are appended together so index i in one pairs
                                    // with index i in the other.
                                    if (ContextCompat.checkSelfPermission(context, androidPermission) == PackageManager.PERMISSION_DENIED) {
                                        permissions.add(androidPermission);
                                        requestedNames.add(permissionNames.getString(i));
                                    }
                                    break;
                                }
                            }
                        }

                        if (permissions.size() > 0) {
                            // The result is not taken from a permission result callback in this
                            // class; the callback below reads each permission's state again on
                            // resume.
                            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 420);
                            permissionsRequested = true;
                        }
                    }
                } else {
                    fail();
                    Logger.log(LoggingBehavior.ERRORS, logTag, "Could not get current Activity");
                }
            } catch (Exception err) {
                fail();
                Logger.log(LoggingBehavior.ERRORS, logTag, "Could not start action with reason: " + err.getClass().getSimpleName() + ": " + err.getMessage());
            }

            // When no request went out, the action fails here. That covers no name matching, every
            // match already granted, a manifest listing no permissions, a missing Activity, or an
            // exception during parsing.
            if (permissionsRequested) {
                requestTime = System.currentTimeMillis();
                AppLifecycleMonitor.getInstance().addListener(permissionCallback);
            } else {
                fail();
            }

        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", " Permission list missing from Ad");
            fail();
        }

    }

    AppLifecycleMonitor.Listener permissionCallback = new AppLifecycleMonitor.Listener() {
        @Override
        public final void onActivityResumed() {
            try {
                if (permissionsRequested) {
                    // Returned too quickly for a permission dialog to have been shown: open the app settings instead
                    if (System.currentTimeMillis() - requestTime < 200) {
                        // For example, a resume 150 ms after the request takes this branch, while
                        // one 3000 ms later reports results. This branch keeps the listener
                        // registered and returns before complete(), so the next resume is measured
                        // against the same requestTime.
                        sendEvent(settingsValue);

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                        return;
                    } else {
                        // Unregistering before results are sent means later resumes no longer
                        // reach this callback.
                        AppLifecycleMonitor.getInstance().removeListener(permissionCallback);

                        // Each permission is reported under the listed name it was requested for.
                        for (int i = 0; i < permissions.size(); i ++) {
                            // An effectively final copy of i for the anonymous HashMap subclasses
                            // below to capture.
                            int finalI = i;
                            String event;
                            HashMap<String, String> data;
                            // The state is read fresh on resume, so a permission granted through
                            // the settings screen also counts as granted.
                            if (ContextCompat.checkSelfPermission(context, permissions.get(i)) == PackageManager.PERMISSION_GRANTED) {
                                event = grantedValue;
                                data = new HashMap<String, String>() {{
                                    put(SdkConstants.PARAM_aw0_permission, requestedNames.get(finalI));
                                }};
                            } else {
                                event = deniedValue;
                                data = new HashMap<String, String>() {{
                                    put(SdkConstants.PARAM_aw0_permission, requestedNames.get(finalI));
                                }};

                            }

                            sendEventWithData(event, data);
                        }
                    }
                }
            } catch (Exception err) {
                Logger.log(LoggingBehavior.ERRORS, logTag, "Could not check permissions after action with reason: " + err.getClass().getSimpleName() + ": " + err.getMessage());
            }
            // Reached after results are sent and also after an exception in the try, so the action
            // completes even when the check fails; only the settings branch skips it.
            complete();
        }
    };
}
