package com.obleno.sdk.csapi.tracking;

import java.util.Collections;
import java.util.Map;

/**
 * An ad event by its tracking name, for example "impression", "click", "start" or "complete",
 * with the data that its pings carry as query items.
 */
public class AdEvent {
    public final String name;
    public final Map<String, String> data;

    public AdEvent(String name) {
        // An event with no data adds no query items to its pings.
        this(name, Collections.<String, String>emptyMap());
    }

    public AdEvent(String name, Map<String, String> data) {
        this.name = name;
        // The map is kept as given, so later changes to it show in the pings.
        this.data = data;
    }
}
