package com.obleno.sdk.interactiveAds.events;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;

/**
 * An interactive ad's controller: finishWithDelay shows the ad after its initial inactivity time,
 * completeWithDelay ends it after its extendable time, and complete ends it now and tells the
 * listener onDismissed with the action to start.
 */
public interface AdController {
    /**
     * Null detaches the listener; the manager does this before ending a replaced ad's controller.
     */
    void setListener(AdControllerListener listener);

    InteractiveAdInfo getAdInfo();

    void completeWithDelay();

    void finishWithDelay();

    void complete();

    AdAction getAdAction();
}
