package com.obleno.sdk;

/**
 * Settings of the tracking queue (podcast.e): h request timeout in ms, i the backoff in ms from
 * which only one request per host is tried per pass, j the backoff cap in ms, l the maximum age of
 * a queued request in hours.
 */
public final class b_2 {

    private static final b_2 instance = new b_2();

    public int h = 10000;

    public int i = 8000;

    public int j = 60000;

    public int l = 24;

    public static b_2 a() {
        return instance;
    }
}
