/*
 * Callback interface with two update notifications, one carrying XML text to parse.
 */
package com.obleno.sdk.csapi.adinfo;

public interface AdParserListener {
    void onUpdate();

    void onUpdate(String xmlToParse);
}
