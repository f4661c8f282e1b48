/*
 * Reads one NonLinear element into CreativeAd's fields, with its own trigger and static resource.
 * Its StaticResource, if any, becomes its single asset. Its duration comes from
 * minSuggestedDuration and its click URLs from NonLinearClickThrough and NonLinearClickTracking.
 * Its tracking comes from the parent NonLinearAds element, not from the NonLinear itself. The
 * constructor does all the work after the superclass reads the Creative's sequence and id.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A {@code <NonLinear>} creative, shown beside the audio. Its tracking events belong to the
 * enclosing {@code <NonLinearAds>}, shared by all its NonLinear siblings.
 */
public class NonLinearAd extends CreativeAd {
    private final Map<String, List<String>> nonLinearTrackingEvents;
    private final CompanionAd.StaticResource staticResource;
    private final Trigger trigger;

    public NonLinearAd(Element creative, Element nonLinear) {
        super(creative, nonLinear);
        Element resource = XmlUtils.getFirstElement(nonLinear, "StaticResource", true);
        staticResource = resource != null
                ? new CompanionAd.StaticResource(resource.getTextContent().trim(), resource.getAttribute("creativeType")) : null;
        // Assets are set only when a StaticResource exists: a one-element list, so getMediaUrl and
        // getMimeType give its URL and creativeType. Without one they stay null.
        if (staticResource != null) {
            assets = new ArrayList<MediaFile>();
            assets.add(new MediaFile(staticResource.url, staticResource.creativeType));
        }
        duration = AdUtils.parseTimeToSeconds(nonLinear.getAttribute("minSuggestedDuration"));
        // A missing attribute gives an empty string here, as DOM getAttribute does, not null.
        apiFramework = nonLinear.getAttribute("apiFramework");
        clickThroughUrl = XmlUtils.getTagValue(nonLinear, "NonLinearClickThrough");
        clickTrackingUrls = texts(nonLinear, "NonLinearClickTracking");
        // Every NonLinear under the same NonLinearAds builds its own map from that same element,
        // so each sibling holds the same tracking URLs.
        nonLinearTrackingEvents = trackingEvents(XmlUtils.getFirstElement((Element) nonLinear.getParentNode(), "TrackingEvents", true));
        // hasAttribute keeps an absent offset a null trigger instead of parsing an empty string;
        // offset "00:00:15" gives a Trigger whose offset is 15.
        trigger = nonLinear.hasAttribute("offset") ? new Trigger(AdUtils.parseTimeToSeconds(nonLinear.getAttribute("offset"))) : null;
    }

    public Map<String, List<String>> getNonLinearTrackingEvents() {
        return nonLinearTrackingEvents;
    }

    /**
     * Null when the NonLinear has no StaticResource.
     */
    public CompanionAd.StaticResource getStaticResource() {
        return staticResource;
    }

    /**
     * When to show the creative: the NonLinear's {@code offset} attribute (HH:MM:SS); null
     * without one.
     */
    public Trigger getTrigger() {
        return trigger;
    }

    public static class Trigger {
        /**
         * Seconds.
         */
        public final int offset;

        public Trigger(int offset) {
            this.offset = offset;
        }
    }
}
