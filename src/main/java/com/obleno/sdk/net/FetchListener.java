/*
 * Callback that receives the result of a ResourceFetchTask fetch.
 */
package com.obleno.sdk.net;

public interface FetchListener {
    void onFetchResult(ResourceFetchTask.FetchResult result);
}
