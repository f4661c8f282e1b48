package com.obleno.sdk;

import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;

/**
 * An ad that companion views and ad events refer to: a client-side ad with its response, or a
 * stream ad break with its context.
 */
public class AdData {

    /**
     * Not stored: toString derives the source from which field is set.
     */
    public enum AdDataSource {
        CLIENT_SIDE,
        SERVER_SIDE
    }

    private final AdResponse adResponse;
    private final String oblenoContext;

    /**
     * Client-side ad; the context stays null.
     */
    public AdData(AdResponse adResponse) {
        this.adResponse = adResponse;
        this.oblenoContext = null;
    }

    /**
     * Stream ad break; there is no response, so getCompanionAd returns null.
     */
    public AdData(String oblenoContext) {
        this.adResponse = null;
        this.oblenoContext = oblenoContext;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public String getOblenoContext() {
        return oblenoContext;
    }

    /**
     * The first companion of a client-side ad; null for an ad break or an ad without one.
     */
    public CompanionAd getCompanionAd() {
        if (adResponse == null || adResponse.companionAds == null || adResponse.companionAds.isEmpty()) {
            return null;
        }
        return adResponse.companionAds.get(0);
    }

    @Override
    public String toString() {
        // A null response always reads as SERVER_SIDE, whichever constructor was used.
        if (adResponse != null) {
            return "AdData{source=" + AdDataSource.CLIENT_SIDE + ", adId=" + adResponse.adId + "}";
        }
        return "AdData{source=" + AdDataSource.SERVER_SIDE + ", context=" + oblenoContext + "}";
    }
}
