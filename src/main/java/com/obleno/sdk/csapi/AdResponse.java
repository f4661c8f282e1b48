package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.tracking.EventTracker;

import java.util.List;

/**
 * The ad that AdsLoader hands to the app.
 */
public class AdResponse {
    /**
     * The inline ad's id, even when reached through wrappers.
     */
    public String adId;
    public List<MediaFile> mediaFiles;
    public String clickThru;
    /**
     * Seconds.
     */
    public int duration;
    /**
     * Keyed by the ad's tracking event names ("start", "complete", ...) plus "impression",
     * "click" and, for the first companion's creativeView, "AdImpression".
     */
    public EventTracker eventTracker;
    /**
     * The inline ad's companions only; wrappers' companions are not merged in.
     */
    public List<CompanionAd> companionAds;
    /**
     * Null when the ad has no interactive extension.
     */
    public InteractiveAdInfo interactiveAdInfo;
}
