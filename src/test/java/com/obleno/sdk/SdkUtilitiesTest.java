/*
 * Tests small shared parts of the SDK under Robolectric: Logger's behaviour filter and tag prefix,
 * event reporting of logged errors to the SDK server, the GDPR query item, and AdUtils' URL,
 * macro, JSON, number, Base64, toast and notification helpers. It also covers DeviceSnapshot and
 * Sha1Hex. Logger behaviours, event reporting and GDPR consent are static settings that outlive a
 * single test, so tearDown resets them after each one. Tests that need a server build their own
 * JsHost over the fetch folder and read back the requests it logged.
 */
package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Environment;
import android.util.Base64;

import com.obleno.sdk.core.SdkConstants;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.net.Sha1Hex;
import com.obleno.sdk.reporting.EventReporter;
import com.obleno.sdk.sensor.DeviceSnapshot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

/**
 * Logger, event reporting, GDPR consent, AdUtils' helpers, the device snapshot and Sha1Hex.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilitiesTest {

    @After
    public void tearDown() {
        // These settings are static, so they are reset after every test, including failed ones, so
        // they do not leak into later tests.
        EventReporter.setEnabled(false);
        Logger.addLoggingBehavior(LoggingBehavior.ERRORS);
        new OblenoSDKConfig().setGDPRConsent(OblenoSDKConfig.GDPRConsent.NOT_ASKED);
    }

    @Test
    public void loggerWritesOnlyEnabledBehavioursAndPrefixesTagsOnce() {
        Logger.clearLoggingBehaviors();
        // With every behaviour cleared, this line is not written.
        Logger.log(LoggingBehavior.INFORMATIONAL, "Fetch", "hidden");
        Logger.addLoggingBehavior(LoggingBehavior.INFORMATIONAL);
        Logger.log(LoggingBehavior.INFORMATIONAL, "Fetch", "shown");
        // A tag that already starts with "OblenoSDK." is not prefixed again, so both written lines
        // end up under the same tag.
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK.Fetch", "prefixed");

        assertEquals("shown,prefixed", ShadowLog.getLogsForTag("OblenoSDK.Fetch").stream().map(l -> l.msg).collect(Collectors.joining(",")));
        assertTrue(ShadowLog.getLogsForTag("OblenoSDK.OblenoSDK.Fetch").isEmpty());
    }

    @Test
    public void enabledReportingSendsLogEventsToTheSdkServer() throws Exception {
        JsHost host = new JsHost("fetch");
        OblenoSDKConfig config = new OblenoSDKConfig();
        // Reporting is switched on through the config passed to init.
        config.eventReporting = true;
        OblenoSDK.init(host.activityController.get().getApplication(), "install-9", "player", OblenoSDKServer.createHTTPServer(host.server.getUrl()), config);
        Logger.log(LoggingBehavior.ERRORS, "Fetch", "boom");
        // Polls for up to 5 seconds until the server has logged a report request whose body
        // carries "boom".
        host.waitUntil(() -> host.hasRequest("POST /report body={") && host.server.getRequests().toString().contains("boom"));
        host.server.stop();

        String body = host.server.getRequests().stream().filter(r -> r.contains("boom")).findFirst().get();
        // The server logs requests as "POST /report body=<json>"; everything after "body=", which
        // is 5 characters long, is the event JSON.
        JSONObject event = new JSONObject(body.substring(body.indexOf("body=") + 5));
        // An ERRORS line is reported with level "Error", and the tag given to log, without the
        // prefix, becomes the event id.
        assertEquals("Error", event.getString("level"));
        assertEquals("Fetch", event.getString("id"));
        assertEquals("install-9", event.getString("InstallationID"));
        assertEquals(OblenoSDK.getListenerID(), event.getString("listenerId"));
        assertEquals(SdkConstants.VERSION, event.getString("sdk.version"));
    }

    @Test
    public void gdprItemFollowsTheConsentSet() {
        new OblenoSDKConfig().setGDPRConsent(OblenoSDKConfig.GDPRConsent.GRANTED);
        assertTrue(SdkConstants.isGDPRConsentAsked());
        // GRANTED gives the item with gdpr=true, while NOT_ASKED gives no item at all, so callers
        // must handle null.
        assertEquals("aw_0_req.gdpr=true", SdkConstants.getGDPRQueryItem());

        new OblenoSDKConfig().setGDPRConsent(OblenoSDKConfig.GDPRConsent.NOT_ASKED);
        assertFalse(SdkConstants.isGDPRConsentAsked());
        assertNull(SdkConstants.getGDPRQueryItem());
    }

    @Test
    public void appendQueryParamPicksTheSeparator() {
        // Adds "?" when the URL has no query and "&" when it has one, and nothing when it already
        // ends in either separator; a string that is not a URL comes back unchanged.
        assertEquals("http://a.test/x?k=v", AdUtils.appendQueryParam("http://a.test/x", "k=v"));
        assertEquals("http://a.test/x?k=v", AdUtils.appendQueryParam("http://a.test/x?", "k=v"));
        assertEquals("http://a.test/x?a=1&k=v", AdUtils.appendQueryParam("http://a.test/x?a=1", "k=v"));
        assertEquals("http://a.test/x?a=1&k=v", AdUtils.appendQueryParam("http://a.test/x?a=1&", "k=v"));
        assertEquals("no url", AdUtils.appendQueryParam("no url", "k=v"));
    }

    @Test
    public void macrosJsonAndNumbers() throws Exception {
        // [timestamp] becomes a 13-digit number, the length of a millisecond clock value, and
        // {RANDOM} becomes 1 to 5 digits.
        assertTrue(AdUtils.replaceMacros("u?t=[timestamp]&r={RANDOM}").matches("u\\?t=\\d{13}&r=\\d{1,5}"));
        Map<String, String> map = AdUtils.jsonToMap(new JSONObject("{\"a\":1,\"b\":{\"c\":true}}"));
        assertEquals("1", map.get("a"));
        // A nested object comes back as its JSON text and a number as its string form.
        assertEquals("{\"c\":true}", map.get("b"));
        // Input that is not a JSON array gives null, not an empty list.
        assertNull(AdUtils.parseJsonArrayToList("not json"));
        // 2.675 rounds to 2.67 because the double nearest 2.675 lies just below it; with -1
        // places, 2.5 still rounds to the whole number 3.0.
        assertEquals(2.67, AdUtils.roundDouble(2.675, 2), 0);
        assertEquals(3.0, AdUtils.roundDouble(2.5, -1), 0);
        // formatDouble keeps trailing zeros up to the given number of places.
        assertEquals("1.50", AdUtils.formatDouble(1.5, 2));
    }

    @Test
    public void base64PayloadsPlainAndGzipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("zipped text:àéîõü àéîõü àéîõü".getBytes(StandardCharsets.UTF_8));
        }
        // once is the gzip bytes in Base64 and twice is that text encoded again; with the gzip_
        // prefix, the doubly encoded form decodes to the text, while the singly encoded form gives
        // an empty string.
        String once = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        String twice = Base64.encodeToString(once.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // Without the prefix, the payload is plain Base64 of UTF-8 text.
        assertEquals("plain text", AdUtils.decodeBase64Payload(Base64.encodeToString("plain text".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        // the characters that cross a 32-byte chunk stay whole
        assertEquals("zipped text:àéîõü àéîõü àéîõü", AdUtils.decodeBase64Payload("gzip_" + twice));
        assertEquals("", AdUtils.decodeBase64Payload("gzip_" + once));
    }

    @Test
    public void toastAndNotificationReachTheUser() throws Exception {
        JsHost host = new JsHost("fetch").initialized();
        AdUtils.showToast("Thanks for listening");
        Application app = host.activityController.get().getApplication();
        AdUtils.showNotification(app, "New episode", "Gruvr", null, android.R.drawable.ic_dialog_info, null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Polls until the first notification has been posted.
        host.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // a later notification is posted beside the first, not over it
        Thread.sleep(5);
        AdUtils.showNotification(app, "Next episode", "Gruvr", null, android.R.drawable.ic_dialog_info, null);
        host.waitUntil(() -> shadowOf(manager).getAllNotifications().size() > 1);
        // Stopped before the assertions, so a failing assertion does not leave the server running.
        host.server.stop();

        assertEquals("Thanks for listening", ShadowToast.getTextOfLatestToast());
        // The second string argument, not the first, becomes the notification's content title.
        assertEquals("Gruvr", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void deviceSnapshotGivesAppAndStorageFacts() {
        OblenoSDK.init(RuntimeEnvironment.getApplication(), "install-1", "player", OblenoSDKServer.createHTTPServer("http://127.0.0.1:9"), new OblenoSDKConfig());
        // Registers 100 total blocks, 20 free and 10 available for the data directory; the
        // expected sizes are block counts times 4096, e.g. 100 × 4096 = 409600, and the available
        // figure uses the 10 available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        Map<String, Object> snapshot = DeviceSnapshot.asMap();

        assertEquals("Gruvr Radio", snapshot.get("appName"));
        // appVersion joins the version name and the version code with a colon.
        assertEquals("11.14.37:1114370", snapshot.get("appVersion"));
        assertEquals(100L * 4096, snapshot.get("internalTotalBytes"));
        assertEquals(10L * 4096, snapshot.get("internalAvailableBytes"));
        // No stats are registered for external storage, so its total is expected to be -1.
        assertEquals(-1L, snapshot.get("externalTotalBytes"));
    }

    @Test
    public void sha1HexIsTheLowercaseDigestOfUtf8() {
        // Expected values are the lowercase hex SHA-1 of the input's UTF-8 bytes; the second input
        // is a non-ASCII character that takes two bytes in UTF-8.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hex.sha1Hex("abc"));
        assertEquals("bf15be717ac1b080b4f1c456692825891ff5073d", Sha1Hex.sha1Hex("é"));
    }
}
