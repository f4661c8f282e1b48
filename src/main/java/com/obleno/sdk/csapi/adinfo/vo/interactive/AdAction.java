package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One action entry of an interactive ad, e.g. {"id": "browse", "params": {"url": "https://..."}}.
 * Param values are kept as text; a nested array or object is kept as its JSON text.
 */
public final class AdAction {
    public final ActionType type;
    public final Map<String, String> params = new HashMap<>();

    public AdAction(JSONObject entry) {
        // A null default leaves the id null when it is absent, so fromId gives UNKNOWN.
        type = ActionType.fromId(entry.optString("id", null));
        JSONObject values = entry.optJSONObject("params");
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers, booleans and nested values into their text or JSON
                // text.
                params.put(key, values.optString(key));
            }
        }
    }
}
