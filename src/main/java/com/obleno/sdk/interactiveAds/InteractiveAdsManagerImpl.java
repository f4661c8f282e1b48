package com.obleno.sdk.interactiveAds;

import android.app.Activity;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.ads.AdItem;
import com.obleno.sdk.core.AppLifecycleMonitor;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdParameters;
import com.obleno.sdk.csapi.tracking.AdEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.actions.BrowseAction;
import com.obleno.sdk.interactiveAds.actions.CalendarAction;
import com.obleno.sdk.interactiveAds.actions.PermissionAction;
import com.obleno.sdk.interactiveAds.actions.base.Action;
import com.obleno.sdk.interactiveAds.dialog.DialogAdController;
import com.obleno.sdk.interactiveAds.events.AdController;
import com.obleno.sdk.interactiveAds.events.AdControllerListener;

import java.util.Map;

/**
 * Runs the interactive part of the ads that the SDK hands over: the ad's dialog is shown once the
 * ad has played, the dialog's events are pinged to the ad's tracking URLs, and when the dialog is
 * done the action of the pressed button (or the ad's own action) is started.
 */
public final class InteractiveAdsManagerImpl implements AdControllerListener {
    private static final String TAG = InteractiveAdsManagerImpl.class.getSimpleName();

    public final AppLifecycleMonitor activityTracker = AppLifecycleMonitor.getInstance();
    public OblenoPlaybackSessionConfiguration playbackConfiguration;

    private volatile AdItem currentAd;
    private AdController controller;

    public AdItem getCurrentAd() {
        return currentAd;
    }

    /**
     * A new ad ends the previous ad's dialog without starting its action.
     */
    public void onAdResponse(AdResponse adResponse) {
        if (controller != null) {
            // The listener is cleared before complete(), so the old ad's onDismissed never reaches
            // this manager and never starts its action.
            controller.setListener(null);
            controller.complete();
            controller = null;
        }
        // Replaced even when the ad has no interactive info, so tracking always uses the latest
        // ad.
        currentAd = new AdItem(adResponse);
        if (adResponse.interactiveAdInfo != null) {
            // currentAd is set first, so the new controller's events are tracked against this ad.
            controller = DialogAdController.create(OblenoSDK.getApplicationContext(), adResponse.interactiveAdInfo);
            controller.setListener(this);
        }
    }

    /**
     * In the background the controller shows its dialog at the next resume by itself.
     */
    public void onAdCompleted() {
        if (controller != null && activityTracker.isAppOnForeground()) {
            controller.finishWithDelay();
        }
    }

    @Override
    public void onDismissed(AdController adController) {
        // Only forget the controller if it is still the current one; a late dismissal must not
        // clear a newer ad's controller.
        if (adController == controller) {
            controller = null;
        }
        AdAction adAction = adController.getAdAction();
        Action action = null;
        if (adAction != null) {
            switch (adAction.type) {
                case CALENDAR:
                    action = new CalendarAction(adAction);
                    break;
                case PERMISSION:
                    action = new PermissionAction(adAction);
                    break;
                case BROWSE:
                    action = new BrowseAction(adAction);
                    break;
                // Any other action type starts nothing.
                default:
                    break;
            }
        }
        if (action != null) {
            // The current activity is preferred, and the application context is the fallback; that
            // is why BrowseAction adds NEW_TASK.
            Activity activity = activityTracker.currentActivity;
            try {
                action.start(activity != null ? activity : OblenoSDK.getApplicationContext());
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "Could not start " + adAction.type + ": " + e);
                // An action that throws still pings "failed"; fail() does nothing if the action
                // had already ended.
                action.fail();
            }
        }
    }

    @Override
    public void onEvent(AdController adController, OblenoAdEvent.AdEventType event) {
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "event " + event);
    }

    @Override
    public void onError(AdController adController, Error err) {
        Logger.log(LoggingBehavior.ERRORS, TAG, err.getMessage());
    }

    @Override
    public void onButton(AdController adController, String index) {
    }

    /**
     * A dismissed dialog ends its controller, after the ad's extendable time.
     */
    @Override
    public void onAction(AdController adController, String event, AdParameters parameters) {
        // Every event is pinged first, "dismissed" included.
        track(event);
        if ("dismissed".equals(event)) {
            adController.completeWithDelay();
        }
    }

    /**
     * A pressed button ("button1", ...) ends the controller, after the ad's extendable time.
     */
    @Override
    public void onData(AdController adController, String event, Map<String, String> data) {
        track(event);
        // startsWith, so any event name that begins with "button" ends the controller.
        if (event.startsWith("button")) {
            adController.completeWithDelay();
        }
    }

    private void track(String event) {
        // Read once into a local, because currentAd is volatile and may be replaced during the
        // call.
        AdItem ad = currentAd;
        if (ad != null && ad.adResponse.eventTracker != null) {
            ad.adResponse.eventTracker.track(new AdEvent(event));
        }
    }
}
