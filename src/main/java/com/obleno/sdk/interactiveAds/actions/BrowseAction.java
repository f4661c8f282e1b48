/*
 * Opens the ad's URL with a view intent and reports the outcome through Action's one-time events:
 * "presented" then "completed" on success, "failed" otherwise.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.actions.base.Action;

/**
 * Opens the ad's "url" param, e.g. in the browser.
 */
public final class BrowseAction extends Action {

    private String urlKey = "url";

    public BrowseAction(AdAction adAction) {
        super(adAction);
    }

    @Override
    public final void start(Context context) {
        String url = adAction.params.get(urlKey);
        // A null or empty URL skips the intent and fails the action, so the ad's "failed" URLs are
        // pinged.
        if (url != null && !url.isEmpty()) {
            // NEW_TASK is needed because the context may not be an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", " No app to open the URL: " + e.getMessage());
                fail();
                return;
            }
            sendEvent("presented");
            complete();
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", " URL missing from Ad");
            fail();
        }
    }
}
