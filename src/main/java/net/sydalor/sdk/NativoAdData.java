package net.sydalor.sdk;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static net.sydalor.sdk.NativoConstants.*;

/**
 * This is a POJO class that stores an ad payload from the server.
 * It holds all of the properties of the Ad you can use in your layout.
 */
public class NativoAdData implements Serializable {
    public String clickTrackerDFPUrl;

    /** System information */
    static final class SysInfo implements Serializable {
        /** The visitor ID */
        public String visitorId;
        /** Time in milliseconds the ad has to stay viewable before its impression fires */
        public int viewableDelay;
        /** Percent of the ad currently visible (between 0-100) to count as a view */
        public int viewableRatio;


        /**
         * A missing visitorID throws, and parseAds then returns null for the whole payload. Delay
         * and ratio default to 0, which makes the tracker fire as soon as the ad is shown.
         */
        static SysInfo fromJson(JSONObject json) throws JSONException {
            SysInfo sys = new SysInfo();
            sys.visitorId = json.getString(VISITOR_ID);
            sys.viewableDelay = json.optInt(VIEWABLE_DELAY, 0);
            sys.viewableRatio = json.optInt(VIEWABLE_RATIO, 0);
            return sys;
        }
    }

    /** The placement in which this ad is displayed. */
    public long placementID;

    /**
     * All ads parsed from one payload share a single SysInfo instance.
     */
    SysInfo sysInfo;

    /*
    The following data parameters are not always present.
    They are only set when the placement returned from the server contains an ad.
     */

    /** The Ad Campaign ID */
    public long adCampaignID;
    /** The Ad Title */
    public String title;
    /** The date published */
    public Date date;
    /** The text summary of the ad */
    public String previewText;
    /** The Ad author name */
    public String authorName;
    /** Hyperlink to the author's website */
    public String authorURL;
    /** URL to the author's image */
    public String authorImg;
    /** The URL to the preview image that illustrates this ad. */
    public String previewImageURL;
    /** The URL to the sponsored article */
    public String sponsoredArticleURL;
    /** Tracking link to track shares */
    String trackShareLink;
    /** CPM impression pixel */
    String cpmImpressionUrl;
    /** Viewable CPM impression pixel */
    String vcpmImpressionUrl;
    /** Third Party Tracking Tags */
    String thirdPartyTrackingTags;
    /** True if the third party tracking tags are fired together with the primary impression */
    boolean isViewableImpression;
    /** Permanent link of the article, used as base URL when firing the primary impression */
    String permanentLink;
    /** The pixel to fire as primary impression when no ad content is available */
    String viewableTrackingUrl;
    /** The inventory tracking pixel */
    String inventoryTrackingUrl;

    /**
     * The type of ad. Use this to decide which appearance to use for this ad.
     */
    public enum NtvAdType {
        /**
         * The server sends adType codes 0 and 2; parseAds maps any other code to NATIVE.
         */
        NATIVE(0),
        CLICKOUT(2);

        NtvAdType(int value) { }
    }
    public NtvAdType adType;

    /**
     * This will tell you whether ad content is available.
     * You should use this value to verify whether ad content is available instead of checking each individual field.
     */
    public boolean isAdContentAvailable;

    /**
     * Parses JSON payload returned by the server.
     * @param adsJSON the json from the server.
     * @return a List of the ads; null if the ads were parsed unsuccessfully.
     */
    static List<NativoAdData> parseAds(String adsJSON) {
        NativoSDK.logDebug("Initializing construction of NativoAdData.");
        // Any exception discards the whole payload and returns null, never a partial list. This
        // includes a missing required key or a dateTime that does not parse.
        try {
        JSONObject jsonObject = new JSONObject(adsJSON);

        SysInfo sysInfo = SysInfo.fromJson(jsonObject.getJSONObject(NativoConstants.SYS));

        JSONArray placements = jsonObject.getJSONArray(PLACEMENTS);
        List<NativoAdData> ads = new ArrayList<NativoAdData>(placements.length());

        // Each placement yields exactly one entry, in server order, whether or not it carries an
        // ad.
        for (int i = 0; i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            NativoAdData ad = new NativoAdData();

            ad.sysInfo = sysInfo;

            ad.placementID = placement.getLong(NativoConstants.PLACEMENT_ID);

            // These keys are read for every placement. optString gives an empty string when a key
            // is absent, and firePrimaryImpression treats that as nothing to fire.
            ad.viewableTrackingUrl = placement.optString(VIEWABLE_INVENTORY_TRACKING_URL);
            ad.inventoryTrackingUrl = placement.optString(INVENTORY_TRACKING_URL);

            if (placement.has(AD)) {
                JSONObject jsonAd = placement.getJSONObject(AD);

                int adTypeValue = jsonAd.getInt(AD_TYPE);
                // An unknown code falls back to NATIVE instead of failing the parse.
                switch (adTypeValue) {
                    case 0: ad.adType = NtvAdType.NATIVE; break;
                    case 2: ad.adType = NtvAdType.CLICKOUT; break;
                    default: ad.adType = NtvAdType.NATIVE; break;
                }

                ad.adCampaignID = jsonAd.getLong(AD_CAMPAIGN_ID);
                ad.title = jsonAd.getString(TITLE);

                // Locale.US keeps parsing independent of the device locale. A new formatter per ad
                // avoids sharing SimpleDateFormat, which is not thread-safe.
                ad.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(jsonAd.getString(DATE_TIME));
                ad.previewText = jsonAd.getString(PREVIEW_TEXT);

                // Optional fields become empty strings when missing, not null.
                ad.authorName = jsonAd.optString(AUTHOR);
                ad.authorURL = jsonAd.optString(AUTHOR_URL);
                ad.authorImg = jsonAd.optString(AUTHOR_IMG);

                // These URLs are required; a missing one rejects the whole payload.
                ad.previewImageURL = jsonAd.getString(PREVIEW_IMAGE);
                ad.sponsoredArticleURL = jsonAd.getString(ARTICLE_URL);

                ad.trackShareLink = jsonAd.optString(TRACK_SHARE_LINK);
                ad.cpmImpressionUrl = jsonAd.optString(CPM_URL);
                ad.vcpmImpressionUrl = jsonAd.optString(VCPM_URL);
                ad.thirdPartyTrackingTags = jsonAd.optString(THIRD_PARTY_TRACKING_TAGS);
                ad.permanentLink = jsonAd.optString(PERMANENT_LINK);
                ad.isViewableImpression = jsonAd.optBoolean(IS_VIEWABLE_IMPRESSION, false);
                // This is set only after every required field has parsed. Without an ad it stays
                // false, and the content fields stay null.
                ad.isAdContentAvailable = true;
            } else {
                ad.isAdContentAvailable = false;
                NativoSDK.logDebug("AdContent is not available for this ad.");
            }

            ads.add(ad);
        }

        return ads;
        } catch (Exception e) {
            NativoSDK.logError("Ad data malformed or incomplete. Please contact a support representative at support@sdkvendor.example.");
            NativoSDK.logException(e);
            return null;
        }
    }

    /**
     * Returns the URL to the author image.
     * @param width the desired width of the image. If <= 0, the default image dimensions are returned.
     */
    public String URLToAuthorImageWithWidth(int width) {
        return urlWithWidth(this.authorImg, width);
    }

    /**
     * Returns the URL to the image preview.
     * @param width the desired width of the image. If <= 0, the default image dimensions are returned.
     */
    public String URLToPreviewImageWithWidth(int width) {
        return urlWithWidth(this.previewImageURL, width);
    }

    private static String urlWithWidth(String url, int width) {
        // A null url throws here. authorImg and previewImageURL are null on ads without content,
        // so check isAdContentAvailable before calling.
        int queryStart = url.indexOf("?");
        // The existing query is dropped so the width is not appended after a second '?'. A '?' at
        // index 0 is kept. For example, "a/img.jpg?x=1" with width 300 gives
        // "a/img.jpg?mode=max&width=300".
        if (queryStart > 0) {
            url = url.substring(0, queryStart);
        }

        if (width <= 0) {
            return url;
        }

        return url + "?mode=max&width=" + width;
    }
}
