package com.obleno.sdk.csapi.adinfo.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What AdInfo.toAdDetails reads from an ad's first linear creative. {@code valid} means it has a
 * media file to play.
 */
public class AdDetails {
    public ArrayList<MediaFile> assets;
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
    /**
     * mediaUrl and mimeType are only meaningful when this is true.
     */
    public boolean valid;
    public int sequence;
}
