package net.sydalor.sdk;

import android.graphics.Rect;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class is responsible for firing the primary impression after the ad has been viewed.
 * An ad can be added to the manager by calling {@link #startAdPlacementTrackingOnView(View, NativoAdData)}.
 */
public class NativoTracker {

    /**
     * timer stays null until the ad first reaches the viewable ratio with a nonzero delay.
     */
    static final class TrackedAd {
        View view;
        NativoAdData adData;
        AdTimer timer;

        TrackedAd(View view, NativoAdData adData) {
            this.view = view;
            this.adData = adData;
        }
    }

    /**
     * Null if creation failed in the constructor; nothing else in this class assigns it.
     */
    private WebView webView;
    /** Keeps track of ads that the user started tracking on */
    private ConcurrentHashMap<Integer, TrackedAd> trackedAds = new ConcurrentHashMap<>();
    /** Keeps track of the adData's of Ads that have had their primary impression fired. */
    private ConcurrentSkipListSet<Integer> trackedAdIds = new ConcurrentSkipListSet<>();

    /**
     * Create an instance of a tracker.
     * @param container the view whose scroll is observed to check if any of the tracked ad views are visible.
     */
    public NativoTracker(final ViewGroup container) {
        try {
            // The application context keeps the WebView from holding a reference to the
            // container's Activity.
            webView = new WebView(container.getContext().getApplicationContext());
            // JavaScript lets third-party tracking tags run inside the pixel page.
            webView.getSettings().setJavaScriptEnabled(true);

            // Visibility is rechecked only on scroll changes. An ad that becomes visible without
            // scrolling is not measured until the next scroll.
            container.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                public final void onScrollChanged() {
                // The values view of a ConcurrentHashMap tolerates firePrimaryImpression removing
                // entries during this loop.
                for (final TrackedAd trackedAd : trackedAds.values()) {
                    View view = trackedAd.view;
                    if (!view.isShown()) {
                        // The view is not shown on the screen (i.e. the screen
                        // has been locked or the user has tabbed out)
                        pauseTimer(trackedAd);

                        continue;
                    }

                    // Visible part of the view; none when it is entirely off screen
                    Rect r = new Rect();
                    // getLocalVisibleRect returns false when the view is fully clipped; emptying
                    // the rect makes the visible area 0.
                    if (!view.getLocalVisibleRect(r)) {
                        r.setEmpty();
                    }

                    int surfaceArea = (r.right - r.left)
                            * (r.bottom - r.top);

                    // Be careful to avoid divide by zero; a view with no size is not visible
                    int totalSurfaceArea = view.getWidth() * view.getHeight();
                    float ratio = totalSurfaceArea != 0?
                            ((float) surfaceArea) / totalSurfaceArea : 0;

                    // The result is truncated. For example, a 300x250 view with 300x125 visible
                    // gives 37500/75000 = 0.5, so 50%; 49.9% counts as 49.
                    int percentage = (int) (ratio * 100);

                    NativoSDK.logDebug("Ad Visible Area: " + percentage + "%");

                    // The threshold is inclusive, so a viewableRatio of 0 accepts any shown view.
                    if (percentage >= trackedAd.adData.sysInfo.viewableRatio) {
                        if (trackedAd.adData.sysInfo.viewableDelay == 0) {
                            firePrimaryImpression(trackedAd.adData);
                        } else {
                            if (trackedAd.timer == null) {
                                NativoSDK.logDebug("A timer created with delay: "
                                        + (trackedAd.adData.sysInfo.viewableDelay / 1000) + " seconds");

                                // The timer is created once per tracked ad; later qualifying
                                // scrolls only call resume on the same timer.
                                trackedAd.timer = new AdTimer(trackedAd.adData.sysInfo.viewableDelay,
                                        trackedAd.adData.sysInfo.viewableDelay) {
                                    @Override
                                    public void onFinish() {
                                        // Firing removes the ad from trackedAds, so later scrolls
                                        // no longer check it.
                                        firePrimaryImpression(trackedAd.adData);
                                    }
                                };
                            } else {
                                NativoSDK.logDebug("Timer resumed.");
                            }
                            trackedAd.timer.resume();
                        }
                    } else {
                        pauseTimer(trackedAd);
                    }
                }
                }
            });
        } catch (AndroidRuntimeException e) {
            // The WebView could not be created
            NativoSDK.logError(e.getMessage());
        }
    }

    /**
     * Starts tracking on an ad placement and fires the visible tracker if all of its criteria have been
     * met from this tracker.
     * @param view the view associated with the ad
     * @param adData the adData object for the ad
     */
    public void startAdPlacementTrackingOnView(final View view, final NativoAdData adData) {
        // Keys come from NativoAdData's hashCode, which it does not override, so each parsed
        // instance is tracked separately. Calling again for a pending ad replaces its entry with
        // the new view and no timer.
        if (trackedAdIds.contains(adData.hashCode())) {
            NativoSDK.logDebug("Ad has already been tracked. Aborting start.");
            return;
        }

        NativoSDK.logDebug("Started tracking new ad.");
        trackedAds.put(adData.hashCode(), new TrackedAd(view, adData));
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /** Stops the ad's timer, if it has one, until the ad is visible again. */
    private void pauseTimer(TrackedAd trackedAd) {
        if (trackedAd.timer != null) {
            NativoSDK.logDebug("Timer paused.");
            AdTimer timer = trackedAd.timer;
            // Cancel only a running countdown; the ad is marked paused even if no countdown exists
            // yet.
            if (!timer.paused && timer.countDownTimer != null) {
                timer.countDownTimer.cancel();
            }
            timer.paused = true;
        }
    }

    final void firePrimaryImpression(final NativoAdData adData) {
        // The ad is marked fired and removed before loading, so later scrolls and start calls skip
        // it even if the pixel never loads.
        trackedAdIds.add(adData.hashCode());
        trackedAds.remove(adData.hashCode());
        String trackingUrl = null;

        // An ad with content uses its viewable CPM pixel; otherwise the placement's viewable
        // inventory pixel is used.
        if (adData.isAdContentAvailable)
            trackingUrl = adData.vcpmImpressionUrl;
        else
            trackingUrl = adData.viewableTrackingUrl;

        // optString yields "" for missing keys, so an empty URL is treated like null.
        if (trackingUrl != null && !trackingUrl.isEmpty()) {

            // Third party trackers are only included for viewable impressions
            String trackers;
            if (adData.isViewableImpression) {
                trackers = adData.thirdPartyTrackingTags;
            } else {
                trackers = "";
            }
            // Third-party tags come before the hidden 1x1 image in the page.
            String unescapedPixelUrl = "<html><body>" + trackers + "<img src='" + trackingUrl
                    + "' height='1' width='1' style='display:none'></body></html>";

            // Relative URLs in the tags resolve against this base.
            String baseURL = adData.permanentLink;

            String mimeType = "text/html";
            String encoding = "UTF-8";

            NativoSDK.logDebug("Primary impression tracking"
                    + (trackers.length() > 0? "and third party tags" : "") + " fired");

            for (int i=0; i<5; i++) {
                try {
                    if (webView != null) {
                        webView.loadDataWithBaseURL(baseURL, unescapedPixelUrl, mimeType, encoding, null );
                        return;
                    }

                    NativoSDK.logError("WebView was not available");
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    NativoSDK.logError(e.getMessage());
                }
            }
        } else {
            NativoSDK.logDebug("Could not fire primary impression. Tracking URL is null");
        }
    }

    /**
     * The ad is marked fired like a primary impression, so viewability tracking stops for it. The
     * request runs in the background with no listener, and its result is ignored.
     */
    public void fireTrackingURL(NativoAdData adData, String url) {
        trackedAdIds.add(adData.hashCode());
        trackedAds.remove(adData.hashCode());

        if (url != null && !url.isEmpty()) {
            if (webView != null) {
                AdvertisingIdClient.runInBackground(new Runnable() {
                    public final void run() {
                    NativoSDK.sharedInstance(webView.getContext()).nativoServer.request(url, null);
                    NativoSDK.logDebug("tracker fired url: " + url);
                    }
                });
            }
        } else {
            NativoSDK.logDebug("Could not fire primary impression. Tracking URL is null");
        }
    }

    /**
     * Meant to change the container of the tracker; currently has no effect.
     * @param view The view container to track
     */
    public void setContainer(ViewGroup view) {
        // Not implemented.
    }

}
