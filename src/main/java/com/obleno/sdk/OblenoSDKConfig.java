package com.obleno.sdk;

import com.obleno.sdk.core.SdkConstants;

public class OblenoSDKConfig {

    public enum GDPRConsent {
        GRANTED,
        DENIED,
        NOT_ASKED
    }

    /** When true, SDK log events are also reported to the SDK server. */
    public boolean eventReporting;

    public void setGDPRConsent(GDPRConsent consent) {
        // A static in SdkConstants: the last value set applies process-wide, whichever config set
        // it.
        SdkConstants.gdprConsentValue = consent;
    }
}
