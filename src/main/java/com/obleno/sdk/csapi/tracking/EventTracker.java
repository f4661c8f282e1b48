package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.net.AdUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
     * Pings every URL of the event once, with its [TIMESTAMP] and [RANDOM] macros filled in and
     * the event's data added as query items; an event the ad gave no URL for does nothing.
     */
    public void track(AdEvent event) {
        List<String> urls = urlsByEvent.get(event.name);
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Macros are filled for each URL separately, so each ping of one event gets its own
            // fill.
            String ping = AdUtils.replaceMacros(url);
            for (Map.Entry<String, String> item : event.data.entrySet()) {
                // Only the value is URL-encoded and the key goes in as given; e.g. {"x": "a b"}
                // adds "x=a+b".
                ping = AdUtils.appendQueryParam(ping, item.getKey() + "=" + URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
            }
            ImpressionTracker.ping(ping);
        }
    }
}
