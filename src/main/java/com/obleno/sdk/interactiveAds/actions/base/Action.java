package com.obleno.sdk.interactiveAds.actions.base;

import android.content.Context;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.ads.AdItem;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.tracking.AdEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the manager starts once an interactive ad is dismissed. Events go to the tracking URLs of
 * the ad that was current when the action was made. An action ends once: the first complete() or
 * fail() sends "completed" or "failed", later calls do nothing.
 */
public abstract class Action {
    protected final AdAction adAction;
    private final AdItem ad;
    /**
     * compareAndSet lets only the first of complete() or fail() send its event, even across
     * threads.
     */
    private final AtomicBoolean ended = new AtomicBoolean();

    protected Action(AdAction adAction) {
        this.adAction = adAction;
        // The ad is captured now, so a later ad response doesn't redirect this action's events.
        this.ad = OblenoSDK.getInteractiveAdsManager().getCurrentAd();
    }

    public abstract void start(Context context);

    protected final void sendEvent(String event) {
        sendEventWithData(event, Collections.<String, String>emptyMap());
    }

    /**
     * The data goes with the pings as query items.
     */
    protected final void sendEventWithData(String event, Map<String, String> data) {
        Logger.log(LoggingBehavior.INFORMATIONAL, getClass().getSimpleName(), "event " + event + " " + data);
        // Without an ad or a tracker, the event is only logged.
        if (ad != null && ad.adResponse.eventTracker != null) {
            ad.adResponse.eventTracker.track(new AdEvent(event, data));
        }
    }

    protected final void complete() {
        if (ended.compareAndSet(false, true)) {
            sendEvent("completed");
        }
    }

    /**
     * Public so the manager can end an action whose start threw; complete() stays with subclasses.
     */
    public final void fail() {
        if (ended.compareAndSet(false, true)) {
            sendEvent("failed");
        }
    }
}
