package com.obleno.sdk.csapi.adinfo.vo.interactive;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of an interactive ad by name. Values such as "title", "media", "text", "buttons"
 * and "layout" are JSON text; the timings are integers in milliseconds.
 */
public final class AdParameters {
    /**
     * Replaced by toInteractiveAdInfo with a copy of the parsed parameters.
     */
    public Map<String, String> values = new HashMap<>();
}
