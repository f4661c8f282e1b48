package com.obleno.sdk.player.config;

/**
 * Values are in milliseconds; 8000 is eight seconds for each connect or read.
 */
public final class PlayerDefaults {

    /** Connect and read timeout of the player's HTTP data sources. */
    public static final int defaultTimeoutMillis = 8000;
}
