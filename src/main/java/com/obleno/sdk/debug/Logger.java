/*
 * Writes SDK log lines to the Android log and, separately, forwards each log call as a structured
 * event to EventReporter. Whether a line prints depends on a shared set of enabled behaviors;
 * every access to that set locks the set itself. Reporting ignores that set and depends only on
 * EventReporter being enabled and the SDK being initialized. Every exception and log overload ends
 * in the seven-argument log. That method builds the console text and then an event map with SDK
 * identifiers added.
 */
package com.obleno.sdk.debug;

import android.util.Log;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.reporting.EventReporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Logger {

    public static final String LOG_TAG_BASE = "OblenoSDK.";


    /**
     * Starts with only DEVELOPER_ERRORS, so developer errors print to the console until
     * removeLoggingBehavior or clearLoggingBehaviors drops them.
     */
    private static final HashSet<LoggingBehavior> enabledBehaviors = new HashSet<LoggingBehavior>(
            Arrays.asList(LoggingBehavior.DEVELOPER_ERRORS));

    /**
     * Built on the first report and then reused; gives the EventReporter level that each
     * behavior's events are sent with.
     */
    private static Map<LoggingBehavior, EventReporter.Level> behaviorLevels = null;

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            enabledBehaviors.add(behavior);
        }
    }

    public static void clearLoggingBehaviors() {
        synchronized (enabledBehaviors) {
            enabledBehaviors.clear();
        }
    }

    public static void exception(LoggingBehavior behavior, String logTag, Category category, Exception e) {
        exception(behavior, logTag, null, category, e);
    }

    public static void exception(LoggingBehavior behavior, String logTag, String tag, Category category, Exception e) {

        // The event carries the exception class name and message. The fixed reason "error" becomes
        // the console text, followed by this map.
        final Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("type", e.getClass().getName());
        eventMap.put("message", e.getMessage());

        log(behavior, Log.ERROR, logTag, "error", category, tag, eventMap);
    }

    public static Set<LoggingBehavior> getLoggingBehaviors() {
        synchronized (enabledBehaviors) {
            // Copies the set while holding the lock, so callers get a snapshot that later add or
            // remove calls do not change.
            return Collections.unmodifiableSet(new HashSet<LoggingBehavior>(enabledBehaviors));
        }
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            return enabledBehaviors.contains(behavior);
        }
    }

    public static void log(LoggingBehavior behavior, int priority, String tag, String string) {
        // The one tag serves as both the log tag and the event id, and the string becomes the
        // reason.
        log(behavior, priority, tag, tag, Category.UNCATEGORIZED, string, null);
    }


    @SuppressWarnings("unused")
    public static void log(LoggingBehavior behavior, int priority, String logTag, String tag, Category category, String reason, Map<String, Object> eventMap) {

        // Only console output depends on the enabled set; the reporting block below runs even for
        // behaviors that are not enabled.
        if (isLoggingBehaviorEnabled(behavior)) {
            if (logTag != null) {
                // Prefixes the tag only once, so "Fetch" becomes "OblenoSDK.Fetch" and an already
                // prefixed tag stays as is.
                if (!logTag.startsWith(LOG_TAG_BASE)) {
                    logTag = LOG_TAG_BASE + logTag;
                }

            }

           // The console text is the reason, or the tag when the reason is null or empty. With
           // reason null, tag "Fetch" and map {a=1}, it becomes "Fetch :\n {a=1}".
           String logString = (reason != null && !reason.isEmpty()) ? reason : tag;
            if (eventMap != null) {
                logString += " :\n " + eventMap.toString();
            }

            // Developer errors always print at error level with a fresh Exception, so the stack
            // trace shows the call site; the priority argument applies only to other behaviors.
            if (behavior == LoggingBehavior.DEVELOPER_ERRORS) {
                Log.e(logTag, logString, new Exception());
            } else {
                Log.println(priority, logTag, logString);

            }
        }

        if (EventReporter.isEnabled()) {
            if (OblenoSDK.isInitialized()) {
                if (behaviorLevels == null) {
                    behaviorLevels = new HashMap<LoggingBehavior, EventReporter.Level>() {{
                        put(LoggingBehavior.DEVELOPER_ERRORS, EventReporter.Level.Error);
                        put(LoggingBehavior.ERRORS, EventReporter.Level.Error);
                        put(LoggingBehavior.NETWORK_REQUESTS, EventReporter.Level.Debug);
                        put(LoggingBehavior.INFORMATIONAL, EventReporter.Level.Verbose);
                    }};
                }

                final String installationID = OblenoSDK.getInstallationID();
                // When the caller passes a map, the keys below are added to that same map, so the
                // caller's map is changed after the call.
                final Map<String, Object> extensionMap =  (eventMap != null) ? eventMap : new HashMap<String, Object>();
                if (installationID != null) {
                    extensionMap.put("InstallationID", installationID);
                }

                extensionMap.put("behavior", behavior.toString());
                extensionMap.put("sdk.version", OblenoSDK.getInternalVersion());
                extensionMap.put("listenerId", OblenoSDK.getListenerID());
                // A null or empty tag falls back to the id "log_event".
                extensionMap.put("id", (tag == null || tag.isEmpty()) ? "log_event" : tag);

                if (category != null) {
                    extensionMap.put("category", category.toString());
                }

                if (reason != null && !reason.isEmpty()) {
                    extensionMap.put("info", reason);
                }

                EventReporter.report(behaviorLevels.get(behavior), extensionMap);
            }
        }
    }

    public static void log(LoggingBehavior behavior, String tag, String string) {
        log(behavior, Log.DEBUG, tag, string);
    }

    /**
     * The reason argument fills the tag slot, so it becomes the event id and the console text; no
     * info is reported.
     */
    public static void log(LoggingBehavior behavior, String tag, String reason, Category category) {
        log(behavior, Log.DEBUG, tag, reason, category, null, null);
    }

    /**
     * Tag is the log tag, reason becomes the event id, and message becomes both the reported info
     * and the console text.
     */
    public static void log(LoggingBehavior behavior, String tag, String reason, Category category, String message) {
        log(behavior, Log.DEBUG, tag, reason, category, message, null);
    }

    public static void log(LoggingBehavior behavior, String tag, String reason, Category category, String message, Map<String, Object> extensionMap) {
        log(behavior, Log.DEBUG, tag, reason, category, message, extensionMap);
    }

    public static void log(LoggingBehavior behavior, String message, String reason, Category category, Map<String, Object> extensionMap) {
        log(behavior, Log.DEBUG, message, reason, category, null, extensionMap);
    }

    public static void log(LoggingBehavior behavior, String logTag, String tag, Map<String, Object> extensionMap) {
        log(behavior, Log.DEBUG, logTag, tag, Category.UNCATEGORIZED, null, extensionMap);
    }

    /**
     * The message is both the log tag and the event id.
     */
    public static void log(LoggingBehavior behavior, String message, Map<String, Object> extensionMap) {
        log(behavior, Log.DEBUG, message, message, Category.UNCATEGORIZED, null, extensionMap);
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            enabledBehaviors.remove(behavior);
        }
    }

    /**
     * Each constant's description is what toString returns and what events carry under "category".
     */
    public enum Category {
        APP_LIFE_CYCLE("app-life-cycle"),
        AUDIO_STREAM_ACCESS("audio-stream-access"),
        ZC_ACCESS("zc-access"),
        FETCHING_ADS("fetching-ads"),
        CB_ADS("CB_ads"),
        REPORTING_ADS("reporting-ads"),
        AD_BREAK_DETECTION("ad-break-detection"),
        UNCATEGORIZED("uncategorized");

        private String description;

        Category(String description) {
            this.description = description;
        }

        @Override
        public final String toString() {
            return description;
        }

    }
}
