package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.net.AdUtils;

import java.util.List;
import java.util.Map;

/**
 * Holds the tracking URLs an ad gave, keyed by event name, and pings them when the event happens.
 */
public class EventTracker {
    private final Map<String, List<String>> urlsByEvent;

    public EventTracker(Map<String, List<String>> urlsByEvent) {
        this.urlsByEvent = urlsByEvent;
    }

    /**
     * Pings every URL of the event once, with its [TIMESTAMP] and [RANDOM] macros filled in; an
     * event the ad gave no URL for does nothing.
     */
    public void track(AdEvent event) {
        List<String> urls = urlsByEvent.get(event.name);
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            ImpressionTracker.ping(AdUtils.replaceMacros(url));
        }
    }
}
