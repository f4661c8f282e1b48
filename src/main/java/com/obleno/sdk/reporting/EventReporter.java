/*
 * Builds JSON bodies from maps and posts them on a background executor. report adds the level and
 * targets the report URL, while postJson takes any URL and is also used by other uploaders such as
 * SonarReporter.
 */
package com.obleno.sdk.reporting;

import android.util.Log;

import com.obleno.sdk.OblenoSDK;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends SDK events to the SDK server when reporting is enabled (OblenoSDKConfig.eventReporting).
 * Failures go to logcat only, since reporting them through Logger would report again.
 */
public final class EventReporter {

    public enum Level {
        Error,
        Debug,
        Verbose
    }

    private static volatile boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void report(Level level, Map<String, Object> event) {
        // Copying leaves the caller's map unchanged. A "level" key already in the event is
        // overwritten by the level's name, e.g. Level.Error gives "Error".
        Map<String, Object> body = new HashMap<String, Object>(event);
        body.put("level", String.valueOf(level));
        postJson(OblenoSDK.getOblenoServer().getReportUrl(), body);
    }

    /**
     * Posts the map as a JSON object on the SDK's executor.
     */
    public static void postJson(final String url, final Map<String, ?> body) {
        // Serialized on the calling thread, so changes made to the map after this call are not
        // sent.
        final String json = new JSONObject(body).toString();
        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Reading the code sends the request and waits for the answer. Any code other
                    // than 200 is logged as a warning.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.w("OblenoSDK.EventReporter", "POST " + url + " got HTTP " + code);
                    }
                } catch (Exception e) {
                    Log.w("OblenoSDK.EventReporter", "POST " + url + " failed: " + e);
                } finally {
                    // Runs after success, error or exception alike. The connection is null only
                    // when the URL could not be parsed or opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
