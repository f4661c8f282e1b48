/*
 * Upload kinds; the enum name forms the last path segment of SonarReporter's upload URL.
 */
package com.obleno.sdk.sensor;

public enum UploadType {
    SELF_DECLARED
}
