package com.obleno.sdk.csapi.adinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of a response that holds more than one, in document order.
 */
public class AdList extends AdParser {
    /**
     * Kept in the order addAd is called; getAds returns this live list, not a copy.
     */
    private final List<AdParser> ads = new ArrayList<AdParser>();

    public void addAd(AdParser ad) {
        ads.add(ad);
    }

    public List<AdParser> getAds() {
        return ads;
    }
}
