package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.net.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One creative of an ad: what its {@code <Creative>} element and its Linear or NonLinear body give.
 */
public abstract class CreativeAd {
    public final int sequence;
    private final String creativeId;
    /**
     * Either null or non-empty, because subclasses create it only when adding a first file.
     * getMediaUrl and getMimeType rely on this when they read element 0.
     */
    protected ArrayList<MediaFile> assets;
    protected int duration;
    protected String clickThroughUrl;
    /**
     * An empty list until a subclass replaces it with the result of texts().
     */
    protected ArrayList<String> clickTrackingUrls = new ArrayList<String>();
    protected String adParameters;
    protected String apiFramework;

    protected CreativeAd(Element creative, Element body) {
        // getAttribute gives an empty string when the attribute is missing.
        sequence = XmlUtils.parseInt(creative.getAttribute("sequence"));
        String id = creative.getAttribute("id");
        // An empty or missing id becomes null, so callers only need to check for null.
        creativeId = id.isEmpty() ? null : id;
        adParameters = XmlUtils.getTagValue(body, "AdParameters");
    }

    /**
     * The trimmed, non-empty texts of all descendants with that tag.
     */
    protected static ArrayList<String> texts(Element element, String tagName) {
        ArrayList<String> texts = new ArrayList<String>();
        NodeList nodes = XmlUtils.getNodeList(element, tagName, false);
        // A null NodeList gives an empty list rather than an error.
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /**
     * The URLs of the {@code <Tracking event="...">} children of a TrackingEvents element, keyed by
     * event name; empty for a null element.
     */
    public static Map<String, List<String>> trackingEvents(Element trackingEvents) {
        Map<String, List<String>> events = new HashMap<String, List<String>>();
        NodeList nodes = XmlUtils.getNodeList(trackingEvents, "Tracking", true);
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element tracking = (Element) nodes.item(i);
            String url = tracking.getTextContent().trim();
            if (!url.isEmpty()) {
                String event = tracking.getAttribute("event");
                // URLs are grouped per event in document order, and duplicates are kept. A
                // Tracking element without an event attribute is filed under the key "".
                if (!events.containsKey(event)) {
                    events.put(event, new ArrayList<String>());
                }
                events.get(event).add(url);
            }
        }
        return events;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Null when the creative has nothing to play or show.
     */
    public ArrayList<MediaFile> getAssets() {
        return assets;
    }

    public String getMediaUrl() {
        // Safe to read index 0 because assets is never an empty list.
        return assets != null ? assets.get(0).source : null;
    }

    public String getMimeType() {
        return assets != null ? assets.get(0).type : null;
    }

    /**
     * In seconds, as AdUtils.parseTimeToSeconds reads the creative's time.
     */
    public int getDuration() {
        return duration;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public ArrayList<String> getClickTrackingUrl() {
        return clickTrackingUrls;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public String getApiFramework() {
        return apiFramework;
    }
}
