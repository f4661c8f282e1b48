package com.obleno.sdk.ads;

import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad that the interactive ads manager was last handed, with its companions (never null).
 */
public final class AdItem {
    public final AdResponse adResponse;
    public final List<CompanionAd> companionAds;

    public AdItem(AdResponse adResponse) {
        this.adResponse = adResponse;
        // No companions gives an empty list; a present list is kept as the same object, not
        // copied.
        this.companionAds = adResponse.companionAds != null ? adResponse.companionAds : new ArrayList<CompanionAd>();
    }
}
