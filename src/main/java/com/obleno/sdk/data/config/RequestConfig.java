package com.obleno.sdk.data.config;

import com.obleno.sdk.config.network.NetworkConfig;

/**
 * timeoutMs is copied once when this class loads, so later changes to NetworkConfig.requestTimeout
 * don't reach it.
 */
public final class RequestConfig {

    /** The timeout reported for a timed-out companion fetch: the one the fetch uses. */
    public static final int timeoutMs = NetworkConfig.requestTimeout;
}
