/*
 * Static facade shared by the app and the SDK's own classes. init stores the application and
 * server and creates a new loader and interactive manager, after which ad requests, listener ids
 * and companion URLs can be built. Client-side ads arrive through onAdResponse, which tracks the
 * impression and pushes the ad to every live companion view. During stream playback, onMetadata
 * starts or ends ad breaks from a context parameter, notifying the ad event listener and loading
 * or clearing the companion views. Views join a weak list through registerView and drop out once
 * garbage-collected.
 */
package com.obleno.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.core.AppLifecycleMonitor;
import com.obleno.sdk.core.SdkConstants;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.tracking.AdEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsManagerImpl;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.podcast.TrackingQueue;
import com.obleno.sdk.podcast.TrackingQueueStore;
import com.obleno.sdk.reporting.EventReporter;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's entry point: init, ad requests, stream sessions with their ad breaks, and the
 * companion views that show those breaks.
 */
public final class OblenoSDK {

    private static final String TAG = "OblenoSDK";
    private static final String PREFERENCES = "com.obleno.sdk";
    private static final String LISTENER_ID_KEY = "listenerId";
    /**
     * The quoted parameter name, then "=", then everything up to the next '&' or whitespace as
     * group 1. E.g. with name N, "a=1&N=ab%20c&d" captures "ab%20c".
     */
    private static final Pattern AD_BREAK_CONTEXT = Pattern.compile(Pattern.quote(SdkConstants.PARAM_aw0_context) + "=([^&\\s]+)");

    /**
     * Unbounded cached pool whose threads are daemons at maximum priority, so they never keep the
     * process alive; AdsLoader runs its requests here.
     */
    public static final Executor OBLENO_MAX_PRIORITY_POOL_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "OblenoSDK");
            thread.setDaemon(true);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    });

    /**
     * Weak references let a registered view be collected once nothing else holds it. Copy-on-write
     * lets companionViews remove dead entries while iterating over the list.
     */
    private static final List<WeakReference<OblenoBaseView>> views = new CopyOnWriteArrayList<WeakReference<OblenoBaseView>>();
    private static final OblenoSimpleMediaPlayer mediaPlayer = new OblenoSimpleMediaPlayer();

    /**
     * Written last in init, after every other field, and read without locking through
     * isInitialized.
     */
    private static volatile boolean initialized;
    private static Application application;
    private static String installationId;
    private static OblenoSDKServer server;
    private static AdsLoader adsLoader;
    private static TrackingQueue trackingQueue;
    private static InteractiveAdsManagerImpl interactiveAdsManager;
    private static CompanionViewRequestParameters companionParameters = new CompanionViewRequestParameters();
    private static OblenoAdEvent.AdEventListener adEventListener;
    /** The last ad handed to the app, held here since companion views hold it only weakly. */
    private static AdData lastAd;
    /**
     * The stream ad break in progress, or null; onMetadata compares its context against new
     * metadata to decide whether a new break starts.
     */
    private static AdData adBreak;

    private OblenoSDK() {
    }

    /**
     * init can run more than once. The tracking queue is built only the first time and reloaded
     * from its store afterwards, while the loader, the interactive manager and both held ads are
     * replaced on every call. config must be non-null because its eventReporting field is read.
     */
    public static synchronized void init(Application app, String installationID, String playerInfo, OblenoSDKServer sdkServer, OblenoSDKConfig config) {
        application = app;
        installationId = installationID;
        server = sdkServer;
        EventReporter.setEnabled(config.eventReporting);
        AppLifecycleMonitor.getInstance().register(app);
        if (trackingQueue == null) {
            trackingQueue = new TrackingQueue(app);
        } else {
            TrackingQueueStore.load(app);
        }
        interactiveAdsManager = new InteractiveAdsManagerImpl();
        adsLoader = new AdsLoader();
        lastAd = null;
        adBreak = null;
        initialized = true;
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "initialized with server " + sdkServer + " for player " + playerInfo, Logger.Category.APP_LIFE_CYCLE);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getInstallationID() {
        return installationId;
    }

    public static String getInternalVersion() {
        return SdkConstants.VERSION;
    }

    /**
     * Made once per install and kept in the SDK's preferences; null before init.
     */
    public static synchronized String getListenerID() {
        // Before init there is no context to read preferences from, so null comes back.
        if (application == null) {
            return null;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String listenerId = prefs.getString(LISTENER_ID_KEY, null);
        // The first call generates a random UUID and stores it with apply, which writes
        // asynchronously; later calls read the same value back. synchronized keeps two concurrent
        // first calls from creating two ids.
        if (listenerId == null) {
            listenerId = UUID.randomUUID().toString();
            prefs.edit().putString(LISTENER_ID_KEY, listenerId).apply();
        }
        return listenerId;
    }

    public static OblenoSDKServer getOblenoServer() {
        return server;
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Logger.addLoggingBehavior(behavior);
    }

    public static AdsLoader getAdsLoader() {
        return adsLoader;
    }

    public static void setCompanionViewRequestParameters(CompanionViewRequestParameters parameters) {
        companionParameters = parameters;
    }

    public static void setAdEventListener(OblenoAdEvent.AdEventListener listener) {
        adEventListener = listener;
    }

    public static boolean isAppOnForeground() {
        return AppLifecycleMonitor.getInstance().isAppOnForeground();
    }

    public static InteractiveAdsManagerImpl getInteractiveAdsManager() {
        return interactiveAdsManager;
    }

    public static OblenoSimpleMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static TrackingQueue getTrackingQueue() {
        return trackingQueue;
    }

    /**
     * The stream URL with the listener id, the app version and, once consent was asked, the GDPR
     * item; a URL that AdUtils cannot read comes back unchanged.
     */
    public static String decorateURL(String url) {
        String decorated = AdUtils.appendQueryParam(url, SdkConstants.PARAM_aw0_listenerid + "=" + encode(getListenerID()));
        decorated = AdUtils.appendQueryParam(decorated, SdkConstants.PARAM_aw0_appVers + "=" + encode(AdUtils.getAppVersionString(application)));
        if (SdkConstants.isGDPRConsentAsked()) {
            decorated = AdUtils.appendQueryParam(decorated, SdkConstants.getGDPRQueryItem());
        }
        return decorated;
    }

    public static void onPlay(String url) {
        // The player starts in every case, but the session is recorded on the interactive manager
        // only once init has created it.
        mediaPlayer.play();
        if (interactiveAdsManager != null) {
            interactiveAdsManager.playbackConfiguration = new OblenoPlaybackSessionConfiguration(mediaPlayer);
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "stream session started: " + url, Logger.Category.AUDIO_STREAM_ACCESS);
    }

    public static void onStop() {
        mediaPlayer.stop();
        // Stopping in the middle of a break ends it, so the listener gets AD_BREAK_ENDED and the
        // companion views are cleared.
        if (adBreak != null) {
            endAdBreak();
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "stream session ended", Logger.Category.AUDIO_STREAM_ACCESS);
    }

    /**
     * Metadata carrying an ad-break context starts that break (a new context, a new break);
     * metadata without one ends the break in progress.
     */
    public static MetadataItem onMetadata(MetadataItem item) {
        // The value is searched first and the key only when the value has none. The same context
        // again does nothing. A different context starts the new break directly, with no ended
        // event for the old one. Metadata "ab%20c" yields the context "ab c".
        String context = findAdBreakContext(item.value);
        if (context == null) {
            context = findAdBreakContext(item.key);
        }
        if (context != null) {
            if (adBreak == null || !context.equals(adBreak.getOblenoContext())) {
                startAdBreak(context);
            }
        } else if (adBreak != null) {
            endAdBreak();
        }
        return item;
    }

    public static void onClickAd(AdResponse adResponse) {
        if (adResponse == null) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "onClickAd: no ad has been loaded");
            return;
        }
        // Tracked under "click", the key that AdsLoader fills from every level's click-tracking
        // URLs.
        adResponse.eventTracker.track(new AdEvent("click"));
    }

    public static void onPauseOrOnStopPlayingAd() {
        // lastAd is only ever built from an AdResponse and is reset only by init, so getAdResponse
        // is non-null here.
        if (lastAd != null) {
            lastAd.getAdResponse().eventTracker.track(new AdEvent("complete"));
        }
        if (interactiveAdsManager != null) {
            interactiveAdsManager.onAdCompleted();
        }
    }

    /**
     * Called by the ads loader as it hands an ad to the app: impressions are pinged, the
     * interactive part and the companion views get the ad.
     */
    public static void onAdResponse(AdResponse adResponse) {
        // Called on the main thread from AdsLoader.deliver, before the app's own handler sees the
        // ad. interactiveAdsManager must already exist, so this requires init.
        lastAd = new AdData(adResponse);
        adResponse.eventTracker.track(new AdEvent("impression"));
        interactiveAdsManager.onAdResponse(adResponse);
        // An ad without a companion leaves the companion views untouched.
        if (lastAd.getCompanionAd() != null) {
            for (OblenoCompanionView view : companionViews()) {
                view.loadAd(lastAd, getFallbackUrl());
            }
        }
    }

    static void registerView(OblenoBaseView view) {
        views.add(new WeakReference<OblenoBaseView>(view));
    }

    private static void startAdBreak(String context) {
        adBreak = new AdData(context);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "ad break started, context " + context, Logger.Category.AD_BREAK_DETECTION);
        notifyAdEvent(OblenoAdEvent.AdEventType.AD_BREAK_STARTED, adBreak);
        // The listener is told before any view loads. The decoded context is encoded again here,
        // so "ab c" is sent as "ab+c" because URLEncoder writes spaces as '+'. A null zone id or
        // listener id is left off the URL.
        String companionUrl = withQuery(server.getCompanionUrl(), SdkConstants.PARAM_aw0_zoneId, companionParameters.zoneId);
        companionUrl = withQuery(companionUrl, SdkConstants.PARAM_aw0_context, context);
        companionUrl = withQuery(companionUrl, SdkConstants.PARAM_aw0_listenerid, getListenerID());
        for (OblenoCompanionView view : companionViews()) {
            view.loadUrls(companionUrl, getFallbackUrl());
        }
    }

    /**
     * adBreak is cleared before the listener runs, so a listener that calls back into the SDK sees
     * no break in progress; the event still carries the old break's data.
     */
    private static void endAdBreak() {
        AdData ended = adBreak;
        adBreak = null;
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "ad break ended", Logger.Category.AD_BREAK_DETECTION);
        notifyAdEvent(OblenoAdEvent.AdEventType.AD_BREAK_ENDED, ended);
        for (OblenoCompanionView view : companionViews()) {
            view.clear();
        }
    }

    /**
     * With no listener set, events are dropped rather than queued.
     */
    private static void notifyAdEvent(OblenoAdEvent.AdEventType type, AdData adData) {
        if (adEventListener != null) {
            adEventListener.onAdEvent(new OblenoAdEvent(type, adData));
        }
    }

    /** The fallback zone's banner, or null when no fallback zone is set. */
    private static String getFallbackUrl() {
        if (companionParameters.fallbackZoneId == null) {
            return null;
        }
        return withQuery(server.getBannerUrl(), SdkConstants.PARAM_aw0_zoneId, companionParameters.fallbackZoneId);
    }

    /**
     * Returns a fresh list on each call, pruning references whose view was collected and skipping
     * registered views that are not companion views.
     */
    private static List<OblenoCompanionView> companionViews() {
        List<OblenoCompanionView> result = new ArrayList<OblenoCompanionView>();
        for (WeakReference<OblenoBaseView> ref : views) {
            OblenoBaseView view = ref.get();
            if (view == null) {
                views.remove(ref);
            } else if (view instanceof OblenoCompanionView) {
                result.add((OblenoCompanionView) view);
            }
        }
        return result;
    }

    private static String findAdBreakContext(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = AD_BREAK_CONTEXT.matcher(text);
        // The capture is decoded as UTF-8 percent-encoding; null text or no match gives null,
        // which onMetadata treats as no break.
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : null;
    }

    private static String withQuery(String url, String name, String value) {
        // A null value leaves the URL unchanged instead of appending an empty or "null" parameter.
        return value == null ? url : AdUtils.appendQueryParam(url, name + "=" + encode(value));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
