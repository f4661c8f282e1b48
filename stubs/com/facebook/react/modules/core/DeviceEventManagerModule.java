// Stand-in for React Native's DeviceEventManagerModule: holds the emitter of events sent to JavaScript.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    /** The JavaScript side that receives device events. */
    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
