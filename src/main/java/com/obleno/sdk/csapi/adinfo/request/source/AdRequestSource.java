package com.obleno.sdk.csapi.adinfo.request.source;

/**
 * Where an ad's XML came from.
 */
public class AdRequestSource {
    /**
     * The URL the ad's XML came from, kept exactly as passed in.
     */
    public final String url;

    public AdRequestSource(String url) {
        this.url = url;
    }
}
