package com.obleno.sdk.csapi.adinfo.vo;

/**
 * The protocol of an ad response: its type name (e.g. "VAST") and version name (e.g. "V30").
 */
public class ProtocolInfo {
    public final String type;
    public final String version;

    /**
     * Both are kept as given, with no check against known types or versions.
     */
    public ProtocolInfo(String type, String version) {
        this.type = type;
        this.version = version;
    }
}
