/*
 * Drives a dialog-style interactive ad by collecting the actions attached to its buttons, showing
 * an InteractiveAdDialog on the current Activity, and turning button taps into button events plus
 * a chosen action. Construction parses the "buttons" parameter and registers resumeListener. The
 * dialog is therefore only built on an app resume while none is alive, after the base class's
 * initial inactivity delay. cleanUp() fades the dialog out and unregisters that listener.
 */
package com.obleno.sdk.interactiveAds.dialog;

import android.app.Activity;
import android.content.Context;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.core.AppLifecycleMonitor;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdParameters;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.events.AdController;
import com.obleno.sdk.interactiveAds.events.AdControllerListener;
import com.obleno.sdk.interactiveAds.events.BaseAdController;
import com.obleno.sdk.interactiveAds.companion.dialog.InteractiveAdDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogAdController extends BaseAdController {

    /**
     * Held weakly so the controller does not keep the dialog alive; once it is collected,
     * getView() returns null and the next resume builds a new one.
     */
    private WeakReference<InteractiveAdDialog> viewRef;

    /**
     * Index i holds the action of button i, which onButton relies on.
     */
    List<AdAction> actions = new ArrayList<>();

    private DialogAdController(Context context, InteractiveAdInfo adInfo) {
        super(context, adInfo);

        loadButtonActions();
        
        AppLifecycleMonitor.getInstance().addListener(resumeListener);
    }

    public static DialogAdController create(Context mContext, InteractiveAdInfo mAdInfo) {
        return new DialogAdController(mContext, mAdInfo);
    }

    private void loadActions(InteractiveAdDialog view) {
        try {
            // The list is filled from the dialog's button data only when the constructor's parse
            // left it empty, so buttons are never added twice.
            if (actions.size() <= 0) {
                JSONArray buttonInfos = view.buttonActions;
                for (int i = 0; i < buttonInfos.length(); i++) {
                    JSONObject buttonInfo = buttonInfos.getJSONObject(i);
                    JSONObject actionEntry = buttonInfo.getJSONObject("actionType");
                    actions.add(new AdAction(actionEntry));
                }
            }
        } catch (Throwable err) {
        }
    }

    private void loadButtonActions() {
        try {
            Map<String, String> parameterValues = adInfo.parameters.values;
            JSONArray buttonInfos = null;

            if (parameterValues != null) {
                // Any exception here or in the loop, such as a button without an "actionType"
                // object, is swallowed, and the actions added before it are kept.
                buttonInfos = new JSONArray(parameterValues.get("buttons"));
            }

            if (buttonInfos != null && buttonInfos.length() > 0) {
                for (int i = 0; i < buttonInfos.length(); i++) {
                    JSONObject buttonInfo = buttonInfos.getJSONObject(i);
                    JSONObject actionEntry = buttonInfo.getJSONObject("actionType");

                    AdAction action = new AdAction(actionEntry);

                    boolean isSkip = (action.type == ActionType.SKIP_AD);
                    if (isSkip) {
                        // A skip button sets extendableTime to 0, so completeWithDelay() in the
                        // base class completes at once instead of waiting.
                        this.extendableTime = 0;
                    }

                    actions.add(action);
                }
            }
        } catch (Throwable err) {
        }
    }

    AdControllerListener viewListener = new AdControllerListener() {
        @Override
        public void onDismissed(AdController adController) {
        }

        @Override
        public void onEvent(AdController adController, OblenoAdEvent.AdEventType event) {
        }

        @Override
        public void onError(AdController adController, Error err) {
        }

        @Override
        public void onButton(AdController adController, String index) {
            // index is the zero-based button position as a string; a non-numeric value makes
            // Integer.parseInt throw.
            int buttonIndex = Integer.parseInt(index);

            // An out-of-range or UNKNOWN action leaves adAction as it was, yet the button event
            // and fade-out still happen; index "0" posts "button1".
            AdAction action = actions.size() > buttonIndex ? actions.get(buttonIndex) : null;
            if (action != null && action.type != ActionType.UNKNOWN) {
                DialogAdController.this.adAction = action;
            }

            postEvent("button" + (buttonIndex + 1), null);

            fadeOutView();
        }

        @Override
        public void onAction(AdController adController, String event, AdParameters parameters) {
            notifyAction(event);
        }

        @Override
        public void onData(AdController adController, String event, Map<String, String> data) {
        }

    };

    private void fadeOutView() {
        InteractiveAdDialog view = getView();
        if (view != null) {
            view.fadeOut();
        }
    }

    private InteractiveAdDialog getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    @Override
    public final void cleanUp() {
        fadeOutView();

        AppLifecycleMonitor.getInstance().removeListener(resumeListener);
    }

    AppLifecycleMonitor.Listener resumeListener = new AppLifecycleMonitor.Listener() {
        @Override
        public void onActivityResumed() {
            // Fires on every resume while no dialog exists, including after a weakly held dialog
            // was collected.
            if (getView() == null) {
                finishWithDelay();
            }
        }
    };

    @Override
    public final void finishNow() {
        Activity activity = OblenoSDK.getInteractiveAdsManager().activityTracker.currentActivity;

        if (activity != null) {
            InteractiveAdDialog view = new InteractiveAdDialog(activity, adInfo, viewListener);
            viewRef = new WeakReference<>(view);
            // Called after the dialog is built so that its buttonActions are available.
            loadActions(view);
        } else {
            Logger.log(LoggingBehavior.ERRORS, DialogAdController.class.getSimpleName(), "Could not get current Activity");
        }
    }
}
