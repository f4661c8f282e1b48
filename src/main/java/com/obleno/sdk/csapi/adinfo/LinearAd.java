/*
 * Reads one Linear creative into the fields CreativeAd declares, after the superclass constructor
 * has taken the Creative's sequence, id and the Linear's AdParameters. The constructor does all
 * the work: media files become assets, Duration becomes seconds, VideoClicks gives the click URLs
 * and TrackingEvents gives tracking URLs by event name.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@code <Linear>} creative: the media files to play, its Duration, VideoClicks and
 * TrackingEvents. A wrapper's Linear has no media files, only tracking.
 */
public class LinearAd extends CreativeAd {
    private final Map<String, List<String>> trackingEvents;

    public LinearAd(Element creative, Element linear) {
        super(creative, linear);
        NodeList mediaFiles = XmlUtils.getNodeList(linear, "MediaFile", false);
        for (int i = 0; mediaFiles != null && i < mediaFiles.getLength(); i++) {
            Element mediaFile = (Element) mediaFiles.item(i);
            String source = mediaFile.getTextContent().trim();
            // MediaFile elements with blank text are skipped, so assets stays null when no file
            // has a URL, and getMediaUrl then returns null instead of indexing an empty list.
            if (!source.isEmpty()) {
                if (assets == null) {
                    assets = new ArrayList<MediaFile>();
                    // apiFramework comes only from the first non-blank MediaFile; for files A
                    // (apiFramework "VPAID") then B (none) the creative's value is "VPAID".
                    apiFramework = mediaFile.getAttribute("apiFramework");
                }
                assets.add(new MediaFile(source, mediaFile.getAttribute("type")));
            }
        }
        duration = AdUtils.parseTimeToSeconds(XmlUtils.getTagValue(linear, "Duration"));
        Element videoClicks = XmlUtils.getFirstElement(linear, "VideoClicks", true);
        clickThroughUrl = XmlUtils.getTagValue(videoClicks, "ClickThrough");
        clickTrackingUrls = texts(videoClicks, "ClickTracking");
        // An absent TrackingEvents element gives an empty map, not null.
        trackingEvents = trackingEvents(XmlUtils.getFirstElement(linear, "TrackingEvents", true));
    }

    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }
}
