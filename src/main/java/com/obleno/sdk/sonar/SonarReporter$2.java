package com.obleno.sdk.sonar;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.sensor.DeviceSnapshot;
import com.obleno.sdk.sensor.UploadType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.HashMap;

/**
 * Runnable that uploads a device snapshot with the self-declared URL added, as an upload of type
 * SELF_DECLARED.
 */
public final class SonarReporter$2 implements Runnable {
  final SonarReporter reporter;
  final String selfDeclaredUrl;

  public SonarReporter$2(SonarReporter reporter, String selfDeclaredUrl) {
    this.reporter = reporter;
    this.selfDeclaredUrl = selfDeclaredUrl;
  }

  @Override
  public final void run() {
    // Copies the snapshot map so the added URL entry stays out of the snapshot's own map.
    HashMap uploadParams = new HashMap(DeviceSnapshot.asMap());
    // The URL is keyed by the upload type's string form.
    uploadParams.put(UploadType.SELF_DECLARED.toString(), selfDeclaredUrl);
    SonarReporter.upload(UploadType.SELF_DECLARED, uploadParams);
    Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSonar", "uploadTrainingDataAndSelfDeclaredURL() to url= " + SdkConfig.getInstance().getUploadUrl() + "/" + UploadType.SELF_DECLARED + " uploadParams = " + uploadParams);
  }
}
