package com.obleno.sdk.config.network;

/**
 * 10000 ms is 10 s; a compile-time constant, unlike TrackingQueueSettings.
 */
public final class NetworkConfig {

    /** Connect and read timeout, in ms, of the SDK's resource fetches. */
    public static final int requestTimeout = 10000;
}
