package com.obleno.sdk.podcast;

import java.net.URL;
import java.util.Date;

/**
 * One queued tracking request: its URL and the time it was first seen (null until then).
 */
public final class TrackingRequest {

    public URL url;

    /**
     * Saved as epoch milliseconds, with 0 standing for null.
     */
    public Date firstSeen;

    public TrackingRequest(URL url) {
        this.url = url;
    }
}
