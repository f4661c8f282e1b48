package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.podcast.TrackingQueue;
import com.obleno.sdk.podcast.TrackingRequest;

import java.net.URL;

/**
 * One impression URL of an ad. Pings go through the SDK's tracking queue, which retries them
 * until the server answers or they grow too old.
 */
public class ImpressionTracker {
    private static final String TAG = ImpressionTracker.class.getSimpleName();

    public final String url;

    public ImpressionTracker(String url) {
        this.url = url;
    }

    /**
     * A null or malformed URL, or an SDK that was not initialized, is logged and skipped.
     */
    public static void ping(String url) {
        if (!AdUtils.isValidUrl(url)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Not pinging invalid tracking url: " + url);
            return;
        }
        // Null until the SDK is initialized. Pings made before that are dropped, not held.
        TrackingQueue queue = OblenoSDK.getTrackingQueue();
        if (queue == null) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "SDK not initialized, dropping ping: " + url);
            return;
        }
        // Any exception from building the URL or queuing is logged, so ping never throws to its
        // caller.
        try {
            queue.add(new TrackingRequest(new URL(url)));
            // Queued only means the worker has it; sending happens later and may be retried.
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "Queued ping: " + url);
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Could not queue ping " + url + ": " + ex.getMessage());
        }
    }
}
