package com.obleno.sdk;

/**
 * Settings of the tracking queue (podcast.TrackingQueue): the request timeout in ms, the backoff in
 * ms from which only one request per host is tried per pass, the backoff cap in ms, and the maximum
 * age of a queued request in hours.
 */
public final class TrackingQueueSettings {

    /**
     * One shared instance with public fields, so a change reaches every reader.
     */
    private static final TrackingQueueSettings instance = new TrackingQueueSettings();

    public int requestTimeoutMs = 10000;

    public int perHostBackoffMs = 8000;

    /**
     * 60000 ms caps the backoff at one minute.
     */
    public int maxBackoffMs = 60000;

    public int maxAgeHours = 24;

    public static TrackingQueueSettings getInstance() {
        return instance;
    }
}
