package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

/**
 * Answered once per request, on the main thread.
 */
public interface AdRequestHandlerInterface {
    /**
     * Gets the parsed response when the request succeeds.
     */
    void onResponseReady(AdResponse adResponse);

    /**
     * Gets the error instead of onResponseReady when the request fails.
     */
    void onResponseError(OblenoSDKError error);
}
