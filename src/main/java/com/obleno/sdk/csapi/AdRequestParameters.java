package com.obleno.sdk.csapi;

/**
 * What the app asks the SDK server for: the zone of the ad and the time allowed, in milliseconds,
 * for connecting to and reading each answer.
 */
public class AdRequestParameters {

    public String zoneId;
    /**
     * Set on connect and read separately, so a fetch may take twice this; 0 means no timeout.
     */
    public int timeout;

    /**
     * The names are the root tag names that AdParser compares against.
     */
    public enum OblenoProtocolType {
        VAST, DAAST, OBLENO
    }

    public enum ProtocolVersion {
        V10, V11, V16, V20, V30, V40
    }
}
