package com.obleno.sdk.csapi.adinfo.vo;

/**
 * A playable (or, for a non-linear creative, displayable) file of an ad.
 */
public class MediaFile {
    /**
     * The trimmed element text; LinearAd never stores an empty one.
     */
    public final String source;
    /**
     * The MIME type the ad declared, e.g. "audio/mpeg"; may be empty.
     */
    public final String type;

    public MediaFile(String source, String type) {
        this.source = source;
        this.type = type;
    }
}
