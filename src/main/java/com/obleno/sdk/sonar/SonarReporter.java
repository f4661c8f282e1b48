package com.obleno.sdk.sonar;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.reporting.EventReporter;
import com.obleno.sdk.sensor.UploadType;

import java.util.Map;

public final class SonarReporter {

    /**
     * Posts the parameters to the SDK server's upload URL under the upload type.
     */
    public static void upload(UploadType type, Map<String, ?> params) {
        EventReporter.postJson(SdkConfig.getInstance().getUploadUrl() + "/" + type, params);
    }
}
