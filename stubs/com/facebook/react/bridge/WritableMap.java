// Stand-in for React Native's WritableMap: a map sent to JavaScript; toString() shows its entries in order.
package com.facebook.react.bridge;

public interface WritableMap {

    void putString(String key, String value);

    void putInt(String key, int value);
}
