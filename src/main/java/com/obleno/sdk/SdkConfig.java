package com.obleno.sdk;

/**
 * Addresses derived from the SDK server given at init.
 */
public final class SdkConfig {

    private static final SdkConfig instance = new SdkConfig();

    public static SdkConfig getInstance() {
        return instance;
    }

    public String getUploadUrl() {
        // Before init the server is null and this throws NullPointerException.
        return OblenoSDK.getOblenoServer().getUploadUrl();
    }
}
