package com.obleno.sdk.companionView;

/**
 * Zones that companion views request their ads from during an ad break.
 */
public class CompanionViewRequestParameters {
    /**
     * A null zone is left out of the companion request.
     */
    public String zoneId;
    public String fallbackZoneId;
    public boolean alwaysDisplayAds;
}
