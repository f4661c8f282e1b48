/*
 * Wraps one Ad element of an XML ad response and turns its creatives into the value objects the
 * player uses. The constructor only records the element and its id. The creative lists start empty
 * and nothing in this class adds to them; toAdDetails reads the first linear creative and
 * toAdListItems reads the non-linear ones. getAdSystem and getAdTitle query the stored element
 * directly. Many getters here are defaults that log an error and return null, -1, an empty string
 * or an unassigned field, so a subclass that supports the value has to override them.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.request.AdRequestContext;
import com.obleno.sdk.csapi.adinfo.request.source.AdRequestSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.VastAd;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.adinfo.vo.AdListItem;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdData;
import com.obleno.sdk.csapi.player.progress.ProgressConstants;
import com.obleno.sdk.csapi.tracking.ImpressionTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdInfo {
    private final static String TAG = AdInfo.class.getSimpleName();

    /**
     * Null when the constructor received null; getExtensions, getAdSystem and getAdTitle read it
     * without a check, so they need a non-null element.
     */
    protected Element adElement = null;
    protected String adId;
    /**
     * These lists hold CreativeAd entries. toAdDetails casts the first linear one to LinearAd, and
     * toAdListItems casts each non-linear one to NonLinearAd, so storing other subtypes here makes
     * those casts throw ClassCastException.
     */
    protected ArrayList<CreativeAd> linearAds = new ArrayList<CreativeAd>();
    protected ArrayList<CreativeAd> nonLinearAds = new ArrayList<CreativeAd>();

    protected InteractiveAdData interactiveAd;
    protected ArrayList<ImpressionTracker> impressionList;
    protected ArrayList<ImpressionTracker> trackingImpressions;

    protected ArrayList<CompanionAd> companionAds = new ArrayList<CompanionAd>();
    protected int maxNonLinearDuration;
    protected String adSystem;

    public AdInfo(Element adXML) {
        super();
        adElement = adXML;
        // In DOM a missing id attribute reads as the empty string, so both absent and blank ids
        // become "-". With a null element, adId stays null.
        if (adXML != null) {
            String id = adXML.getAttribute("id");
            if (id != null && !id.equals("")) {
                adId = id;
            } else {
                adId = "-";
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "adXml is null");
        }
    }

    public AdDetails toAdDetails(AdRequestSource adRequestSource) {
        // Returns null when there is no linear creative; when there are several, only the first is
        // used.
        if (linearAds.size() > 0) {
            AdDetails adDetails = new AdDetails();

            AdRequestContext adRequestContext = new AdRequestContext(adRequestSource);
            LinearAd linearAd = (LinearAd) linearAds.get(0);
            // Assets are copied only when the list is non-empty, so valid below is false both for
            // a null and for an empty asset list.
            if (linearAd.getAssets() != null) {
                if (linearAd.getAssets().size() > 0) {
                    adDetails.assets = linearAd.getAssets();
                }
            }
            adDetails.creativeId = linearAd.getCreativeId();
            adDetails.mediaUrl = linearAd.getMediaUrl();

            adDetails.mimeType = linearAd.getMimeType();
            adDetails.duration = linearAd.getDuration();

            adDetails.clickThroughUrl = linearAd.getClickThroughUrl();
            adDetails.clickTrackingUrl = linearAd.getClickTrackingUrl();

            adDetails.trackingEvents = linearAd.getTrackingEvents();
            adDetails.adParameters = linearAd.getAdParameters();

            adDetails.apiFramework = linearAd.getApiFramework();
            adDetails.valid = adDetails.assets != null;
            adDetails.sequence = linearAd.sequence;
            return adDetails;
        } else {
            return null;
        }
    }

    public NodeList getExtensions() {
        // Looks among all descendants named Extensions and uses the first; no Extensions element
        // gives null, the same result as no Extension child inside it.
        if (adElement.getElementsByTagName("Extensions") != null && adElement.getElementsByTagName("Extensions").getLength() > 0) {
            // the first "Extensions" node is the one whose "Extension" children are returned
            Element extensionsElement = (Element) adElement.getElementsByTagName("Extensions").item(0);
            NodeList extensions = XmlUtils.getNodeList(extensionsElement, "Extension", true);
            if (extensions != null) {
                return extensions;
            } else
                return null;
        } else {
            return null;
        }
    }

    public String getAdId() {
        return adId;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<AdListItem> toAdListItems(AdRequestSource adRequestSource) {
        // Returns null when there are no non-linear creatives; otherwise one AdListItem per
        // selected creative, in list order.
        if (nonLinearAds.size() > 0) {
            AdRequestContext adRequestContext = new AdRequestContext(adRequestSource);
            ArrayList<CreativeAd> selectedAds = nonLinearAds;

            //Default case - No TrigerProgress
            if (selectedAds.size() == 0) {

                if (this instanceof VastAd) {
                    // Picks the creative whose trigger offset lies closest ahead of
                    // ProgressConstants.currentProgress / 5. With offsets 10 and 30 and that
                    // quotient at 20, the deltas are -10 and 10, so index 1 wins. If no delta is
                    // positive, index 0 is kept.
                    int bestAd = 0;
                    int bestValue = 100000;

                    for (int i = 0; i < nonLinearAds.size(); i++) {
                        int delta = ((NonLinearAd) nonLinearAds.get(i)).getTrigger().offset - Math.round(ProgressConstants.currentProgress / 5);
                        if (delta < bestValue && delta > 0) {
                            bestAd = i;
                            bestValue = delta;
                        }
                    }
                    selectedAds = new ArrayList<CreativeAd>();
                    selectedAds.add(nonLinearAds.get(bestAd));
                } else {
                    // For ad types other than VastAd the first creative is taken without comparing
                    // triggers.
                    int bestAd = 0;
                    selectedAds = new ArrayList<CreativeAd>();
                    selectedAds.add(nonLinearAds.get(bestAd));
                }
            }
            ArrayList<AdListItem> adListItemsToReturn = new ArrayList<AdListItem>();
            for (int i = 0; i < selectedAds.size(); i++) {
                AdListItem adListItem = new AdListItem();

                adListItem.sequence = selectedAds.get(i).sequence;
                adListItem.creativeId = selectedAds.get(i).getCreativeId();

                adListItem.mediaUrl = selectedAds.get(i).getMediaUrl();
                adListItem.mimeType = selectedAds.get(i).getMimeType();
                adListItem.duration = selectedAds.get(i).getDuration();

                adListItem.clickThroughUrl = selectedAds.get(i).getClickThroughUrl();
                adListItem.clickTrackingUrl = selectedAds.get(i).getClickTrackingUrl();
                adListItem.trackingEvents = ((NonLinearAd) selectedAds.get(i)).getNonLinearTrackingEvents();
                adListItem.adParameters = selectedAds.get(i).getAdParameters();
                adListItem.apiFramework = selectedAds.get(i).getApiFramework();
                adListItem.trigger = ((NonLinearAd) selectedAds.get(i)).getTrigger();
                adListItem.staticResource = ((NonLinearAd) selectedAds.get(i)).getStaticResource();
                adListItem.assets = selectedAds.get(i).getAssets();
                adListItem.assetTypes = selectedAds.get(i).getAssets();

                // An item counts as valid only when it has both a static resource and a trigger;
                // assets play no part here.
                adListItem.valid = ((NonLinearAd) selectedAds.get(i)).getStaticResource() != null && ((NonLinearAd) selectedAds.get(i)).getTrigger() != null;
                adListItemsToReturn.add(adListItem);
            }
            return adListItemsToReturn;
        } else {
            return null;
        }
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show up in this object.
     */
    public ArrayList<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    /**
     * Default: logs an error and returns impressionList, which this class does not assign.
     */
    public ArrayList<ImpressionTracker> getImpressions() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "229 Override! impressions has to be present");
        return this.impressionList;
    }

    /**
     * Static default: logs and returns a new empty list, so callers get an empty list, not null.
     */
    public static ArrayList<ImpressionTracker> getExternalImpressions() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "External tag impression requested from an ad (VAST) which is not implementing it");
        return new ArrayList<ImpressionTracker>();
    }

    public String getAdSystem() {
        // getTagValue only serves as a presence test; the returned text is the content of the
        // first AdSystem element anywhere below the ad.
        String adSystemNodeTag = XmlUtils.getTagValue(adElement, "AdSystem");
        if (adSystemNodeTag != null && AdUtils.isValidString(adSystemNodeTag))
            return adElement.getElementsByTagName("AdSystem").item(0).getTextContent();
        else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "There is no AdSystem!");
            return null;
        }
    }

    public String getAdTitle() {
        // Same pattern for AdTitle: a presence test, then the text of the first matching
        // descendant, or null after logging.
        String adTitleNodeTag = XmlUtils.getTagValue(adElement, "AdTitle");
        if (adTitleNodeTag != null && AdUtils.isValidString(adTitleNodeTag))
            return adElement.getElementsByTagName("AdTitle").item(0).getTextContent();
        else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "There is no AdSystem!");
            return null;
        }
    }

    /**
     * Default that logs and returns -1 as the no-value result; getMinDuration does the same.
     */
    public int getMaxNonLinearDuration() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "252 Override! maxNonLinearDuration was requested from an ad which is not implementing it");
        return -1;
    }

    public ArrayList<ImpressionTracker> getTrackingImpressions() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "259 Override!");
        return null;
    }

    /**
     * Logs and returns interactiveAd, which this class does not assign.
     */
    public InteractiveAdData getInteractiveAd() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "229 Override! interactive has to be present");
        return this.interactiveAd;
    }

    public static String getUnsupportedValue() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "265 Override!");
        return null;
    }

    public String getClickThroughUrl() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "279 Override!");
        return null;
    }

    /**
     * Unlike the neighbouring defaults this one returns an empty string, not null.
     */
    public String getAdParameters() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "286 Override!");
        return "";
    }

    public int getMinDuration() {
        Logger.log(LoggingBehavior.ERRORS, TAG, "286 Override!");
        return -1;
    }
}
