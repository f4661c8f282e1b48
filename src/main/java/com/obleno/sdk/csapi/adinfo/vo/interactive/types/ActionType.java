package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

import java.util.Locale;

/**
 * What an interactive ad's action or button does. Each type has the id that names it in the ad's
 * JSON; toString() gives that id, so a type put into JSON reads back as its id.
 */
public enum ActionType {
    SKIP_AD("skip-ad"),
    DISMISS("in-app-notification-dismiss"),
    CALENDAR("calendar"),
    PERMISSION("permission"),
    BROWSE("browse"),
    /**
     * Returned by fromId for a null or unrecognised id; the id "unknown" itself also maps here.
     */
    UNKNOWN("unknown");

    private final String id;

    ActionType(String id) {
        this.id = id;
    }

    /**
     * Ids match in any letter case; a missing or unrecognised id gives UNKNOWN.
     */
    public static ActionType fromId(String id) {
        if (id != null) {
            for (ActionType type : values()) {
                // Lower-casing the input is enough because every id is already lower case.
                if (type.id.equals(id.toLowerCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return id;
    }
}
