package com.obleno.sdk.csapi.tracking;

/**
 * An ad event by its tracking name, for example "impression", "click", "start" or "complete".
 */
public class AdEvent {
    public final String name;

    public AdEvent(String name) {
        this.name = name;
    }
}
