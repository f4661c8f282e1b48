/*
 * Turns a zone request into a single AdResponse. requestAd checks its arguments, then load builds
 * the server URL, fetchAd downloads and parses each VAST document, and resolve walks lists and
 * wrappers down to an inline ad. toResponse merges the tracking of every wrapper passed through
 * into that ad's event tracker. deliver passes the result or the error to the handler on the main
 * thread, and a successful ad goes to OblenoSDK.onAdResponse first.
 */
package com.obleno.sdk.csapi;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.core.SdkConstants;
import com.obleno.sdk.csapi.adinfo.AdList;
import com.obleno.sdk.csapi.adinfo.AdParser;
import com.obleno.sdk.csapi.adinfo.request.source.AdRequestSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.InlineAd;
import com.obleno.sdk.csapi.adinfo.vast.ads.VastAd;
import com.obleno.sdk.csapi.adinfo.vast.ads.WrapperAd;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdData;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.csapi.tracking.EventTracker;
import com.obleno.sdk.csapi.tracking.ImpressionTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.AdUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Asks the SDK server for an ad and hands the first playable one to the app. A wrapper is followed
 * to the ad it points at, its impressions and tracking added to that ad's.
 */
public class AdsLoader {
    private static final String TAG = AdsLoader.class.getSimpleName();
    /**
     * The highest VAST version that AdParser reads.
     */
    private static final String PROTOCOL_VERSION = "4.0";
    /**
     * The depth check runs before fetching. Five wrappers in a chain are followed; a sixth throws
     * instead of being requested.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    /**
     * Runs on the SDK's executor; the handler is answered once, on the main thread. Each HTTP
     * request (the ad request and every wrapper's) may take params.timeout ms to connect and as
     * long to read.
     *
     * @throws IllegalArgumentException without parameters, a zone id or a handler
     */
    public void requestAd(final AdRequestParameters params, final AdRequestHandlerInterface handler) {
        // Checked before scheduling, so bad arguments throw on the caller's thread and never reach
        // the handler.
        if (params == null || handler == null || !AdUtils.isValidString(params.zoneId)) {
            throw new IllegalArgumentException("requestAd needs AdRequestParameters with a zoneId, and a handler");
        }
        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AdResponse response = null;
                OblenoSDKError error = null;
                try {
                    response = load(params);
                } catch (AdLoadException e) {
                    error = new OblenoSDKError(e.getMessage(), e.getCause());
                } catch (RuntimeException e) {
                    // Catching RuntimeException means an unexpected failure inside load still
                    // answers the handler with an error instead of ending the task without a
                    // reply.
                    error = new OblenoSDKError("Ad request failed", e);
                }
                if (error != null) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, error.toString());
                }
                // Exactly one of response and error is non-null here, because load either returns
                // a non-null ad or throws.
                deliver(handler, response, error);
            }
        });
    }

    private static void deliver(final AdRequestHandlerInterface handler, final AdResponse response, final OblenoSDKError error) {
        // OblenoSDK.onAdResponse runs before the app's handler, so lastAd and the companion views
        // are already updated when the app sees the ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    OblenoSDK.onAdResponse(response);
                    handler.onResponseReady(response);
                } else {
                    handler.onResponseError(error);
                }
            }
        });
    }

    private static AdResponse load(AdRequestParameters params) throws AdLoadException {
        OblenoSDKServer server = OblenoSDK.getOblenoServer();
        if (server == null) {
            throw new AdLoadException("Ad request failed: the SDK is not initialized", null);
        }
        String url = server.getAdRequestUrl();
        // Zone and listener id are URL-encoded, while the protocol version and the value from
        // AdUtils.generateUniqueId are appended as they are.
        url = AdUtils.appendQueryParam(url, SdkConstants.PARAM_aw0_zoneId + "=" + encode(params.zoneId));
        url = AdUtils.appendQueryParam(url, SdkConstants.PARAM_aw0_listenerid + "=" + encode(OblenoSDK.getListenerID()));
        url = AdUtils.appendQueryParam(url, SdkConstants.PARAM_aw0_protocolVersion + "=" + PROTOCOL_VERSION);
        url = AdUtils.appendQueryParam(url, SdkConstants.PARAM_aw0_cb + "=" + AdUtils.generateUniqueId());
        if (SdkConstants.isGDPRConsentAsked()) {
            url = AdUtils.appendQueryParam(url, SdkConstants.getGDPRQueryItem());
        }
        AdParser ad = fetchAd(url, params.timeout);
        // The request URL becomes the source of what it returned, and the wrapper chain starts out
        // empty.
        AdResponse response = resolve(ad, new AdRequestSource(url), params.timeout, new ArrayList<VastAd>());
        // null means nothing playable was found and nothing threw, e.g. a list holding only
        // invalid inline ads.
        if (response == null) {
            throw new AdLoadException("No playable ad (none with a media file) in the response from " + url, null);
        }
        return response;
    }

    /**
     * The first playable ad of what was parsed, or null when there is none. In a list, an ad that
     * fails (a broken wrapper) is skipped; when none plays, the last failure is thrown.
     */
    private static AdResponse resolve(AdParser ad, AdRequestSource source, int timeout, List<VastAd> wrappers) throws AdLoadException {
        if (ad instanceof AdList) {
            AdLoadException failure = null;
            // Items are tried in order, and the first non-null result ends the loop. E.g. [broken
            // wrapper, valid inline] returns the inline ad, [broken wrapper, invalid inline]
            // throws the wrapper's error, and [invalid inline] returns null.
            for (AdParser item : ((AdList) ad).getAds()) {
                try {
                    AdResponse response = resolve(item, source, timeout, wrappers);
                    if (response != null) {
                        return response;
                    }
                } catch (AdLoadException e) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Skipping ad: " + e.getMessage());
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
        } else if (ad instanceof WrapperAd) {
            WrapperAd wrapper = (WrapperAd) ad;
            if (wrappers.size() >= MAX_WRAPPER_DEPTH) {
                throw new AdLoadException("More than " + MAX_WRAPPER_DEPTH + " wrappers, the last from " + source.url, null);
            }
            String tagUrl = wrapper.getVASTAdTagURI();
            if (!AdUtils.isValidUrl(tagUrl)) {
                throw new AdLoadException("Wrapper without a valid VASTAdTagURI in the response from " + source.url, null);
            }
            // Copied rather than appended in place, so sibling items in a list keep the chain that
            // led to the list.
            List<VastAd> chain = new ArrayList<VastAd>(wrappers);
            chain.add(wrapper.getVastAd());
            // The wrapped document is resolved with its own URL as source; a list or another
            // wrapper inside it recurses the same way.
            return resolve(fetchAd(tagUrl, timeout), new AdRequestSource(tagUrl), timeout, chain);
        } else if (ad instanceof InlineAd) {
            return toResponse(((InlineAd) ad).getVastAd(), source, wrappers);
        }
        // Any other parsed kind yields no ad.
        return null;
    }

    private static AdResponse toResponse(VastAd ad, AdRequestSource source, List<VastAd> wrappers) {
        AdDetails details = ad.toAdDetails(source);
        // Missing or invalid details give null, which resolve treats as "try the next ad" rather
        // than as a failure.
        if (details == null || !details.valid) {
            return null;
        }
        Map<String, List<String>> events = new HashMap<String, List<String>>();
        // Wrappers come first in the order they were followed, then the inline ad, so each event's
        // URLs run from the outermost level inward.
        List<VastAd> ads = new ArrayList<VastAd>(wrappers);
        ads.add(ad);
        for (VastAd each : ads) {
            List<String> impressions = new ArrayList<String>();
            for (ImpressionTracker impression : each.getImpressions()) {
                impressions.add(impression.url);
            }
            addUrls(events, "impression", impressions);
            // The inline ad's details are reused, while each wrapper's are built against the
            // inline ad's source; a wrapper without details adds only its impressions.
            AdDetails eachDetails = each == ad ? details : each.toAdDetails(source);
            if (eachDetails != null) {
                for (Map.Entry<String, List<String>> entry : eachDetails.trackingEvents.entrySet()) {
                    addUrls(events, entry.getKey(), entry.getValue());
                }
                addUrls(events, "click", eachDetails.clickTrackingUrl);
            }
        }
        AdResponse response = new AdResponse();
        response.adId = ad.getAdId();
        response.mediaFiles = details.assets;
        response.clickThru = details.clickThroughUrl;
        response.duration = details.duration;
        response.companionAds = ad.getCompanionAds();
        // Requires getCompanionAds to return a list, empty when the ad has no companions.
        if (!response.companionAds.isEmpty()) {
            addUrls(events, "AdImpression", response.companionAds.get(0).getTrackingEvents().get("creativeView"));
        }
        response.eventTracker = new EventTracker(events);
        InteractiveAdData interactive = ad.getInteractiveAd();
        response.interactiveAdInfo = interactive != null ? interactive.toInteractiveAdInfo() : null;
        return response;
    }

    private static void addUrls(Map<String, List<String>> events, String event, List<String> urls) {
        // Null or empty URL lists add no key, so every event in the tracker has at least one URL.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        if (!events.containsKey(event)) {
            events.put(event, new ArrayList<String>());
        }
        events.get(event).addAll(urls);
    }

    /**
     * GETs one VAST document and parses it with AdParser.parseAd.
     */
    private static AdParser fetchAd(String url, int timeout) throws AdLoadException {
        Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "GET " + url);
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // getResponseCode sends the request, and any status other than 200, including 204, is
            // a failure.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new AdLoadException("Ad server answered HTTP " + status + " for " + url, null);
            }
            body = AdUtils.readStreamToString(connection.getInputStream(), "UTF-8");
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // get its own message.
            throw new AdLoadException("Ad request timed out after " + timeout + " ms: " + url, e);
        } catch (IOException e) {
            throw new AdLoadException("Ad server unreachable at " + url + ": " + e, e);
        } finally {
            // The connection is released on every path, including after the thrown status error.
            if (connection != null) {
                connection.disconnect();
            }
        }
        Element root;
        try {
            // Trimmed because whitespace before an XML declaration makes the parser reject the
            // document.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body.trim()))).getDocumentElement();
        } catch (Exception e) {
            throw new AdLoadException("Bad XML from " + url + ": " + e.getMessage(), e);
        }
        // Parsed as a client-side ad; null means the document held no ad that AdParser recognizes.
        AdParser ad = AdParser.parseAd(root, AdData.AdDataSource.CLIENT_SIDE);
        if (ad == null) {
            throw new AdLoadException("No ad in the response from " + url, null);
        }
        return ad;
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter value; UTF-8 is always supported, so the
            // catch does not trigger in practice.
            return value != null ? URLEncoder.encode(value, "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Checked exception used only inside loading; requestAd turns its message and cause into the
     * OblenoSDKError.
     */
    private static final class AdLoadException extends Exception {
        AdLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
