package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.adinfo.NonLinearAd;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What AdInfo.toAdListItems reads from one non-linear creative.
 */
public class AdListItem {
    public int sequence;
    public String creativeId;
    public String mediaUrl;
    public String mimeType;
    /**
     * Seconds.
     */
    public int duration;
    public String clickThroughUrl;
    public ArrayList<String> clickTrackingUrl;
    public Map<String, List<String>> trackingEvents;
    public String adParameters;
    public String apiFramework;
    public NonLinearAd.Trigger trigger;
    public CompanionAd.StaticResource staticResource;
    public ArrayList<MediaFile> assets;
    public ArrayList<MediaFile> assetTypes;
    public boolean valid;
}
