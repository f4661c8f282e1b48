/*
 * Downloads one URL on a background executor and hands the listener a FetchResult. The result
 * holds the status code and either a decoded Bitmap or the body read as UTF-8 text. start sets the
 * expected MIME type and listener before executing, and doInBackground performs the request and
 * maps failures to negative codes. deliverResult drops the result once the task is cancelled. The
 * connection is kept in a field so the finally block can close it through disconnect.
 */
package com.obleno.sdk.net;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.config.network.NetworkConfig;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class ResourceFetchTask extends AsyncTask {

    final private static String logTag = ResourceFetchTask.class.getSimpleName();

    private HttpURLConnection connection;
    private FetchListener listener;
    private String expectedMimeType;

    public static ResourceFetchTask start(String expectedMimeType, FetchListener listener, String url) {
        Executor executor = OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR;
        ResourceFetchTask task = new ResourceFetchTask();
        task.expectedMimeType = expectedMimeType;
        task.listener = listener;
        // The URL travels as a one-element array, which doInBackground reads as urls[0].
        task.executeOnExecutor(executor, new String[]{url});
        return task;
    }

    @Override
    protected Object doInBackground(Object[] arg) {
        String[] urls = (String[]) arg;
        try {
            // Create connection
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(NetworkConfig.requestTimeout);
            connection.setConnectTimeout(NetworkConfig.requestTimeout);
            // The status is read first so the code is known before getInputStream. For error
            // statuses such as 404, getInputStream throws and control goes to the Throwable
            // branch.
            int responseCode = connection.getResponseCode();

            String httpResponseContentType = connection.getContentType();
            String httpResponseHeaderEncoding = connection.getContentEncoding(); //HTTP Response body Encoding


            InputStream inputStream = connection.getInputStream();

            Object decodedData = null;
            // Any expected type containing "image", in any case, is decoded as a Bitmap. A
            // Content-Type that differs is only logged, not rejected.
            if (expectedMimeType != null && expectedMimeType.toLowerCase(Locale.ROOT).contains("image")) {
                decodedData = BitmapFactory.decodeStream(inputStream);

                if (!expectedMimeType.equalsIgnoreCase(httpResponseContentType)) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "MIME Types does not match. Excepted = " + expectedMimeType + " HttpResponse ContentType = " + httpResponseContentType);
                }
            } else {
                decodedData = AdUtils.readStreamToString(inputStream, "UTF-8");
            }

            FetchResult result = new FetchResult(responseCode, decodedData, httpResponseContentType, httpResponseHeaderEncoding);
            deliverResult(result);

        } catch (SocketTimeoutException e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "Timeout=" + NetworkConfig.requestTimeout + " TimeoutException = " + e.getMessage());
            // A timeout is reported as code -2 with an empty body and empty headers.
            FetchResult result = new FetchResult(-2, "", "", "");
            deliverResult(result);
        } catch (MalformedURLException e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "companion_ad_fetcher", Logger.Category.FETCHING_ADS, "bad url request");
        } catch (Throwable t) {
            try {
                // The inner catch absorbs any failure while reading the error body, including a
                // null connection when opening itself failed.
                String errorBody = AdUtils.readStreamToString(connection.getErrorStream(), "UTF-8");
                Logger.log(LoggingBehavior.ERRORS, logTag, " ErrorStream = " + errorBody);
            } catch (Exception e) {
                // the error stream may be missing; nothing more to log then
            }
            String exceptionType = "";
            String exceptionMsg = "";

            exceptionType = t.getClass().getSimpleName();
            exceptionMsg = t.getMessage();

            Logger.log(LoggingBehavior.ERRORS, logTag, "Exception type: " + exceptionType + " with message: " + exceptionMsg);
            // Every other failure is reported as code -100 with an empty body and empty headers.
            FetchResult result = new FetchResult(-100, "", "", "");
            deliverResult(result);
        } finally {
            disconnect();
        }
        return null;
    }

    /**
     * Synchronized, and the field is nulled afterwards, so a second call does nothing.
     */
    private synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * A cancelled task delivers nothing.
     */
    private void deliverResult(FetchResult result) {
        FetchListener fetchListener = listener;
        if (fetchListener != null && !isCancelled()) {
            // The callback runs on the background thread that executes doInBackground, not on the
            // main thread.
            fetchListener.onFetchResult(result);
        }
    }

    public final class FetchResult {
        public int responseCode;
        public Object body;
        public String contentType;
        public String contentEncoding;

        FetchResult(int responseCode, Object body, String contentType, String contentEncoding) {
            this.responseCode = responseCode;
            this.body = body;
            this.contentType = contentType;
            this.contentEncoding = contentEncoding;
        }
    }
}
