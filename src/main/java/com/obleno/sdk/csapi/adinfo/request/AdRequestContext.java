package com.obleno.sdk.csapi.adinfo.request;

import com.obleno.sdk.csapi.adinfo.request.source.AdRequestSource;

/**
 * The request an ad's details are read for.
 */
public class AdRequestContext {
    /**
     * Holds the URL the ad's XML came from.
     */
    public final AdRequestSource source;

    public AdRequestContext(AdRequestSource source) {
        this.source = source;
    }
}
