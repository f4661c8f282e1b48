package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.AdParser;
import com.obleno.sdk.net.XmlUtils;

import org.w3c.dom.Element;

/**
 * An {@code <Ad>} whose content is a Wrapper: it points at another VAST document by its
 * VASTAdTagURI and adds its own impressions and tracking to the ad found there.
 */
public class WrapperAd extends AdParser {
    private final VastAd vastAd;
    private final String vastAdTagUri;

    public WrapperAd(Element adXML) {
        // The wrapper is parsed as a full ad, so its impressions and tracking come from the same
        // code as an InLine ad.
        vastAd = new VastAd(adXML);
        // Looked up from the whole Ad element, not only from its Wrapper child.
        vastAdTagUri = XmlUtils.getTagValue(adXML, "VASTAdTagURI");
    }

    /**
     * The wrapper's own impressions and creatives' tracking.
     */
    public VastAd getVastAd() {
        return vastAd;
    }

    /**
     * Null when the wrapper has none.
     */
    public String getVASTAdTagURI() {
        return vastAdTagUri;
    }
}
