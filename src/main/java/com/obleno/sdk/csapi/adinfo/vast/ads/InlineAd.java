package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.AdParser;

import org.w3c.dom.Element;

/**
 * An {@code <Ad>} whose content is InLine: the ad itself.
 */
public class InlineAd extends AdParser {
    private final VastAd vastAd;

    public InlineAd(Element adXML) {
        // Parsed once at construction; getVastAd returns the same instance every time.
        vastAd = new VastAd(adXML);
    }

    public VastAd getVastAd() {
        return vastAd;
    }
}
