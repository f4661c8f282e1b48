/*
 * Holds the string constants the SDK shares: server and test URLs, the date pattern for an ad's
 * publish time, the JSON keys that NativoAdData.parseAds and SysInfo.fromJson read, and names for
 * DFP targeting, Google advertising ID lookup and request parameters.
 */
package net.sydalor.sdk;

/**
 * A collection of constants used by the SDK
 */
public class NativoConstants {

    public static final String NATIVO_SDK = "NativoSDK";

    public static final String BASE_URL = "https://adserver.example/sdk/";
    public static final String DFP_BASE_URL = "https://adserver.example/dfp";
    public static final String TEST_ADS_URL = "http://www.sdkvendor.example/test";
    public static final String TEST_DFP_ADS_URL = "http://www.sdkvendor.example/mobiledfptest";
    /**
     * SimpleDateFormat reads hh as a 12-hour clock, and the pattern has no am/pm field; parseAds
     * applies it with Locale.US, and a dateTime that does not match makes parseAds return null.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";

    // ======== JSON Keys ======== //

    public static final String SYS = "sys";
    /**
     * The sys object and placements array are read with get calls, so if either is missing
     * parseAds returns null for the whole payload.
     */
    public static final String PLACEMENTS = "placements";
    public static final String PLACEMENT_ID = "placementID";

    /**
     * Whether a placement has an ad object sets isAdContentAvailable; inside it, the keys through
     * articleUrl are required except author, authorUrl and authorImg, which default to an empty
     * string, as trackShareLink does.
     */
    public static final String AD = "ad";
    public static final String AD_CAMPAIGN_ID = "adCampaignID";
    public static final String TITLE = "title";
    public static final String DATE_TIME = "dateTime";
    public static final String PREVIEW_TEXT = "previewText";
    public static final String AUTHOR = "author";
    public static final String AUTHOR_URL = "authorUrl";
    public static final String AUTHOR_IMG = "authorImg";
    public static final String PREVIEW_IMAGE = "previewImage";
    public static final String ARTICLE_URL = "articleUrl";
    public static final String TRACK_SHARE_LINK = "trackShareLink";

    // ======== Impression tracking keys (including adType) ======== //
    public static final String VIEWABLE_INVENTORY_TRACKING_URL = "viewableInventoryTrackingUrl";
    public static final String INVENTORY_TRACKING_URL = "inventoryTrackingUrl";
    /**
     * A value of 2 maps to CLICKOUT; 0 and any other number map to NATIVE.
     */
    public static final String AD_TYPE = "adType";
    public static final String CPM_URL = "cpmImpressionPixelUrl";
    /**
     * NativoTracker fires this pixel as the primary impression for ads with content, and the
     * viewable inventory URL for placements without.
     */
    public static final String VCPM_URL = "vCPMImpressionPixelUrl";
    public static final String THIRD_PARTY_TRACKING_TAGS = "primaryImpThirdPartyTrackingTags";
    /**
     * The key begins with a capital I; when it is absent, third-party tags are not fired.
     */
    public static final String IS_VIEWABLE_IMPRESSION = "IsViewableImpression";
    public static final String PERMANENT_LINK = "permanentLink";


    public static final String VISITOR_ID = "visitorID";
    /**
     * Delay and ratio default to 0, so an impression fires at once for any shown view.
     */
    public static final String VIEWABLE_DELAY = "viewableDelay";
    public static final String VIEWABLE_RATIO = "viewableRatio";

    // ======== Dynamic DFP Keys ======== //

    public static final String NTV_URL = "ntv_url";
    public static final String NTV_AGENT = "ntv_agent";
    public static final String NTV_CTF = "ntv_ctf";
    public static final String NTV_SDK = "ntv_sdk";
    public static final String NTV_AU = "ntv_au";
    public static final String NTV_IDFA = "ntv_idfa";
    public static final String NTV_VISITOR = "ntv_visitor";
    public static final String NTV_M = "ntv_m";
    public static final String NTV_Z = "ntv_z";
    public static final String NTV_A = "ntv_a";
    public static final String NTV_C = "ntv_c";

    // ======== Google Advertising ======== //

    public static final String GOOGLE_VENDING_PACKAGE = "com.android.vending";
    public static final String GOOGLE_AD_PACKAGE = "com.google.android.gms";
    public static final String GOOGLE_SERVICE_START = "com.google.android.gms.ads.identifier.service.START";
    public static final String GOOGLE_IADVERTISING_ID_SERVICE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";


    // ======== Request Parameters ======== //

    public static final String MODE = "mode";
    public static final String AU = "au";
    public static final String A = "a";
    public static final String C = "c";
    public static final String Z = "z";
    public static final String CLK = "clk";

}
