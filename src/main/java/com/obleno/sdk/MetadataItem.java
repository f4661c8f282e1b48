package com.obleno.sdk;

/**
 * One metadata entry of the playing stream, such as the track name.
 */
public class MetadataItem {
    /**
     * OblenoSDK.onMetadata looks for the ad-break context in value first, then in key.
     */
    public final String key;
    public final String value;

    public MetadataItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
