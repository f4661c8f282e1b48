/*
 * Uploads device facts together with a self-declared URL to the SDK server. SelfDeclaredUrlUpload,
 * run as a task, builds the parameters, and upload posts them through EventReporter.postJson.
 */
package com.obleno.sdk.sonar;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.reporting.EventReporter;
import com.obleno.sdk.sensor.DeviceSnapshot;
import com.obleno.sdk.sensor.UploadType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.HashMap;
import java.util.Map;

public final class SonarReporter {

    /**
     * Posts the parameters to the SDK server's upload URL under the upload type.
     */
    public static void upload(UploadType type, Map<String, ?> params) {
        // The URL ends with the type's enum name, e.g. SELF_DECLARED appends "/SELF_DECLARED" to
        // the upload URL.
        EventReporter.postJson(SdkConfig.getInstance().getUploadUrl() + "/" + type, params);
    }

    public static final class SelfDeclaredUrlUpload implements Runnable {
        final SonarReporter reporter;
        final String selfDeclaredUrl;

        public SelfDeclaredUrlUpload(SonarReporter reporter, String selfDeclaredUrl) {
            this.reporter = reporter;
            this.selfDeclaredUrl = selfDeclaredUrl;
        }

        @Override
        public final void run() {
            // Copies the snapshot and stores the URL under the key "SELF_DECLARED", next to the
            // device facts.
            HashMap uploadParams = new HashMap(DeviceSnapshot.asMap());
            uploadParams.put(UploadType.SELF_DECLARED.toString(), selfDeclaredUrl);
            SonarReporter.upload(UploadType.SELF_DECLARED, uploadParams);
            // Logged once the post is only queued, so this line does not mean the upload
            // succeeded.
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSonar", "uploadTrainingDataAndSelfDeclaredURL() to url= " + SdkConfig.getInstance().getUploadUrl() + "/" + UploadType.SELF_DECLARED + " uploadParams = " + uploadParams);
        }
    }
}
