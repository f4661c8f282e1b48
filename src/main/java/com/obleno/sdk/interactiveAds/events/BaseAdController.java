/*
 * Common timing and event plumbing for interactive ad controllers. It reads the ad's delay
 * parameters, forwards events to one AdControllerListener, and schedules delayed finish and
 * completion on the main thread. Subclasses supply finishNow() to show their ad and cleanUp() to
 * tear it down. finishWithDelay() leads to finishNow(), and complete() cancels pending timers,
 * calls cleanUp(), reports dismissal and drops the listener.
 */
package com.obleno.sdk.interactiveAds.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAdController implements AdController {
    public final Context context;
    protected final InteractiveAdInfo adInfo;

    protected AdControllerListener listener;

    protected int initialInactivityTime = 0;
    protected int extendableTime;

    /**
     * completeIfPending() calls complete() only while this is false.
     */
    public AtomicBoolean finished = new AtomicBoolean();

    protected Handler handler;
    public AdAction adAction;

    public BaseAdController(Context context, InteractiveAdInfo adInfo) {
        this.context = context;
        this.adInfo = adInfo;
        // Handler on the main looper; complete() clears every callback queued on it.
        this.handler = new Handler(Looper.getMainLooper());

        try {
            boolean endedBySkipping = (adInfo.action != null && adInfo.action.type == ActionType.SKIP_AD);
            if (!endedBySkipping) {
                // If parameters or the "extendableTimeInMillis" value are missing or not numeric,
                // the parse below throws and the value from computeExtendableTime() stays; for a
                // skipped ad neither line runs and extendableTime keeps its default 0.
                extendableTime = computeExtendableTime();
                extendableTime = Integer.parseInt(adInfo.parameters.values.get("extendableTimeInMillis"));
            }
        } catch (Exception err) {
        }

        try {
            // The same fallback applies: without a numeric value initialInactivityTime stays 0,
            // which makes finishWithDelay() call finishNow() at once.
            initialInactivityTime = Integer.parseInt(adInfo.parameters.values.get("initialInactivityTimeInMillis"));
        } catch (Exception err) {
        }

        adAction = adInfo.action;
    }

    @Override
    public final void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    private void notifyListener(String event, Map<String, String> data) {
        if (listener != null) {
            listener.onData(this, event, data);
        }
    }

    public final void notifyEvent(OblenoAdEvent.AdEventType event) {
        if (listener != null) {
            listener.onEvent(this, event);
        }
    }

    public final void notifyError(String err) {
        if (listener != null) {
            listener.onError(this, new Error(err));
        }
    }

    public final void postEvent(String event, Map<String, String> data) {
        // Data events reach the listener on the main thread: directly when already there,
        // otherwise through a new Handler. That Handler is not the field, so complete() does not
        // cancel the post, but listener is read when it runs, so a post that runs after complete()
        // is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListener(event, data);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(event, data);
                }
            });
        }
    }

    @Override
    public final InteractiveAdInfo getAdInfo() {
        return adInfo;
    }

    public final void reportDetected() {
        postEvent("detected", null);
    }

    public final void notifyAction(String event) {
        if (listener != null) {
            listener.onAction(this, event, adInfo.parameters);
        }
    }

    protected int computeExtendableTime() {
        return 0;
    }

    protected abstract void cleanUp();

    protected abstract void finishNow();


    private void completeIfPending() {
        boolean pending = !finished.get();

        if (pending) {
            complete();
        }
    }

    @Override
    public final void completeWithDelay() {
        // A value of 0 completes immediately, a positive value completes after that many
        // milliseconds, and a negative value schedules nothing.
        if (extendableTime == 0) {
            completeIfPending();
        } else if (extendableTime > 0) {
            Runnable completeRunnable = new Runnable() {
                @Override
                public void run() {
                    completeIfPending();
                }
            };
            handler.postDelayed(completeRunnable, this.extendableTime);
        }
    }

    @Override
    public final void finishWithDelay() {
        if (initialInactivityTime == 0) {
            finishNow();
        } else if (initialInactivityTime > 0) {
            Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    finishNow();
                }
            };
            handler.postDelayed(finishRunnable, this.initialInactivityTime);
        }
    }

    @Override
    public final void complete() {
        // Cancelling queued runnables first stops a delayed finishNow() or completion from firing
        // after teardown.
        handler.removeCallbacksAndMessages(null);

        cleanUp();

        if (listener != null) {
            listener.onDismissed(this);
        }

        // With the listener null, later notify and post calls do nothing.
        listener = null;
    }

    @Override
    public final AdAction getAdAction() {
        return adAction;
    }
}
