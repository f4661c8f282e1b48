package com.obleno.sdk.csapi.adinfo.model.creative.companion;

import com.obleno.sdk.csapi.adinfo.CreativeAd;
import com.obleno.sdk.net.XmlUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A {@code <Companion>} of {@code <CompanionAds>}: the creative shown beside the audio ad. Of its
 * resources the StaticResource is used first, then HTMLResource, then IFrameResource.
 */
public class CompanionAd {

    /**
     * The static resource URL, the HTML text or the iframe URL, as the resource type says.
     */
    public String resource;
    private final ResourceType resourceType;
    private final StaticResource staticResource;
    private final String clickThroughUrl;
    private final Map<String, List<String>> trackingEvents;

    public CompanionAd(Element companion) {
        Element staticElement = XmlUtils.getFirstElement(companion, "StaticResource", true);
        if (staticElement != null) {
            staticResource = new StaticResource(staticElement.getTextContent().trim(), staticElement.getAttribute("creativeType"));
            // The resource is exactly the static URL, which is an empty string for a blank
            // element.
            resource = staticResource.url;
            resourceType = ResourceType.STATIC_RESOURCE;
        } else {
            // A placeholder with null fields, so that getStaticResource never returns null.
            staticResource = new StaticResource(null, null);
            resource = XmlUtils.getTagValue(companion, "HTMLResource");
            // A null result is taken to mean there is no HTMLResource, and IFrameResource is tried
            // next.
            if (resource != null) {
                resourceType = ResourceType.HTML_RESOURCE;
            } else {
                resource = XmlUtils.getTagValue(companion, "IFrameResource");
                // Chosen whenever neither of the other two exists, so resource can be null with
                // this type.
                resourceType = ResourceType.IFRAME_RESOURCE;
            }
        }
        clickThroughUrl = XmlUtils.getTagValue(companion, "CompanionClickThrough");
        trackingEvents = CreativeAd.trackingEvents(XmlUtils.getFirstElement(companion, "TrackingEvents", true));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Never null: a companion without a StaticResource gives one whose fields are null.
     */
    public StaticResource getStaticResource() {
        return staticResource;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    /**
     * Tracking URLs keyed by event name, e.g. "creativeView".
     */
    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public static class StaticResource {
        public final String url;
        /**
         * The MIME type, e.g. "image/png".
         */
        public final String creativeType;

        public StaticResource(String url, String creativeType) {
            this.url = url;
            this.creativeType = creativeType;
        }
    }

    public enum ResourceType {
        STATIC_RESOURCE, HTML_RESOURCE, IFRAME_RESOURCE;

        /**
         * "html" or "text/html" gives HTML_RESOURCE, "iframe" IFRAME_RESOURCE (any case); anything
         * else, null included, STATIC_RESOURCE.
         */
        public static ResourceType fromString(String value) {
            // Null becomes "", which matches no name and falls through to STATIC_RESOURCE.
            String name = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
            if (name.equals("html") || name.equals("text/html")) {
                return HTML_RESOURCE;
            } else if (name.equals("iframe")) {
                return IFRAME_RESOURCE;
            }
            return STATIC_RESOURCE;
        }
    }
}
