// Stand-in for React Native's Arguments: makes the maps that are sent to JavaScript.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * createMap returns a plain, insertion-ordered Java map here, not React Native's native-backed
 * WritableNativeMap.
 */
public final class Arguments {

    public static WritableMap createMap() {
        return new WritableMap() {
            private final Map<String, Object> values = new LinkedHashMap<>();

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                values.put(key, value);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
