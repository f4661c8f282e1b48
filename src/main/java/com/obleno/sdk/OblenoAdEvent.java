/*
 * Value passed to the listener set through OblenoSDK.setAdEventListener when a stream ad break
 * starts or ends, carrying that break's AdData; only this package can construct one.
 */
package com.obleno.sdk;

public class OblenoAdEvent {

    public enum AdEventType {
        AD_BREAK_STARTED,
        AD_BREAK_ENDED
    }

    public interface AdEventListener {
        void onAdEvent(OblenoAdEvent event);
    }

    private final AdEventType type;
    private final AdData adData;

    OblenoAdEvent(AdEventType type, AdData adData) {
        this.type = type;
        this.adData = adData;
    }

    public AdEventType getType() {
        return type;
    }

    public AdData getAdData() {
        return adData;
    }
}
