/*
 * Holds the SDK server's base address and derives each endpoint by appending a fixed path to it.
 */
package com.obleno.sdk;

/**
 * The SDK server that ads, companions, reports and uploads are asked from.
 */
public final class OblenoSDKServer {

    private final String url;

    private OblenoSDKServer(String url) {
        // Only one trailing slash is dropped, so "x/" and "x" both give "x/ads", while "x//"
        // becomes "x/" and gives "x//ads".
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static OblenoSDKServer createHTTPServer(String url) {
        return new OblenoSDKServer(url);
    }

    public String getAdRequestUrl() {
        return url + "/ads";
    }

    public String getCompanionUrl() {
        return url + "/companion";
    }

    public String getBannerUrl() {
        return url + "/banner";
    }

    public String getReportUrl() {
        return url + "/report";
    }

    public String getUploadUrl() {
        return url + "/upload";
    }

    @Override
    public String toString() {
        return url;
    }
}
