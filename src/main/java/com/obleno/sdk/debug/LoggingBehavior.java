/*
 * Categories that Logger.log calls tag each message with.
 */
package com.obleno.sdk.debug;

public enum LoggingBehavior {
    ERRORS,
    INFORMATIONAL,
    NETWORK_REQUESTS,
    DEVELOPER_ERRORS
}
