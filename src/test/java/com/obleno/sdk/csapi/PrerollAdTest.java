/*
 * Runs the preroll jobs of OblenoHelper end to end against a LocalAdServer. setUp serves the vast
 * resources folder and records every emitted JS event as "name data" in events. Promise answers go
 * to answers. A test first calls init with a folder URL, then requestAd, which waits for the
 * single OblenoEvent. It then polls the server's request log through arrives for impression,
 * click, complete, wrapper and error pings. Because tracking pings are queued and sent in the
 * background, tearDown waits for that queue before stopping the server.
 */
package com.obleno.sdk.csapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvoria.gruvr.v11.OblenoHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.podcast.TrackingQueueStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The preroll jobs of OblenoHelper against the local ad server over src/test/resources/vast, where
 * folder X/ads is the ad request answer of the SDK server base URL + "/X".
 */
@RunWith(RobolectricTestRunner.class)
public class PrerollAdTest {
    /**
     * Each entry is an event name and its data joined by a space, for example "OblenoEvent
     * {clickThroughUrl=…}".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Promise outcomes in call order, as "resolved value" or "rejected error".
     */
    private final List<String> answers = new ArrayList<>();
    private LocalAdServer server;
    private ReactApplicationContext context;
    private OblenoHelper helper;

    @Before
    public void setUp() {
        server = new LocalAdServer(new File(getClass().getResource("/vast").getFile())).start();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The lambda takes the place of the JS event emitter module, so every event OblenoHelper
        // emits lands in events.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(name + " " + data));
        helper = new OblenoHelper(context);
    }

    /** Lets the tracking queue send what the test queued, so no failing ping slows the next test. */
    @After
    public void tearDown() throws InterruptedException {
        // The first sleep comes before any size check, so pings queued as the test ends are waited
        // for as well; the loop then allows about 5 s more.
        Thread.sleep(50);
        for (int i = 0; i < 500 && TrackingQueueStore.size() > 0; i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    private final Promise promise = new Promise() {
        public void resolve(Object value) {
            answers.add("resolved " + value);
        }

        public void reject(String code, Throwable error) {
            answers.add("rejected " + error);
        }
    };

    private void init(String serverUrl) {
        // A new activity is made current before each initialize, because initializeOblenoSDK
        // rejects when there is none (see the first test).
        context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // zone-7 becomes aw_0_1st.zoneid of the preroll request; install-1 and the other zones are
        // only passed through here.
        helper.initializeOblenoSDK(serverUrl, "install-1", "player", "zone-7", "companion-zone", "fallback-zone", promise);
    }

    /** Asks for an ad and returns the OblenoEvent that JS gets. */
    private String requestAd() throws InterruptedException {
        // Clears earlier events first, so the single event asserted below is this request's
        // answer.
        events.clear();
        helper.requestOblenoPrerollAd();
        // Up to 500 rounds of 10 ms, idling the main looper each round so the answer posted there
        // reaches the emitter.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, events.size());
        return events.get(0);
    }

    /** Waits for the server to log a request that contains the text. */
    static boolean arrives(LocalAdServer server, String text) throws InterruptedException {
        // Polls the log for about 5 s. Each line looks like "GET /path?query", so text can match a
        // path or a query part.
        for (int i = 0; i < 500; i++) {
            for (String line : server.getRequests()) {
                if (line.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void initializeResolvesWithAnActivityAndRejectsWithout() {
        // No current activity has been set yet, so this first call rejects; init then resolves
        // with true.
        helper.initializeOblenoSDK(server.getUrl(), "i", "p", "z", "c", "f", promise);
        init(server.getUrl() + "/inline");
        assertTrue(answers.get(0).startsWith("rejected"));
        assertEquals("resolved true", answers.get(1));
        // The ad request URL is the server URL plus "/ads", so a base of …/inline asks
        // …/inline/ads.
        assertEquals(server.getUrl() + "/inline/ads", OblenoSDK.getOblenoServer().getAdRequestUrl());
    }

    @Test
    public void requestGivesPlayWithTheAdAndPingsImpressions() throws Exception {
        init(server.getUrl() + "/inline");
        String event = requestAd();
        assertEquals("OblenoEvent {clickThroughUrl=" + server.getUrl() + "/landing, mediaUrl=" + server.getUrl()
                + "/media/preroll.mp3, key=adUrl, duration=15, action=PLAY}", event);
        String request = server.getRequests().get(0);
        // Parameter order is fixed; the cache-buster cb may be any run of digits and dots.
        assertTrue(request, request.matches("GET /inline/ads\\?aw_0_1st\\.zoneid=zone-7&aw_0_awz\\.listenerid="
                + OblenoSDK.getListenerID() + "&aw_0_1st\\.protocolversion=4\\.0&aw_0_1st\\.cb=[0-9.]+"));
        assertTrue(arrives(server, "/track?e=impression"));
    }

    @Test
    public void failuresGiveErrorsThatSayWhich() throws Exception {
        init(server.getUrl() + "/missing");
        assertTrue(requestAd().matches(".*error=OblenoSDKError: Ad server answered HTTP 404 for .*/missing/ads.*action=ERROR.*"));
        // Starting and stopping a server yields a URL with nothing listening, so the request fails
        // to connect instead of getting an HTTP status.
        LocalAdServer stopped = new LocalAdServer(new File(".")).start();
        String stoppedUrl = stopped.getUrl();
        stopped.stop();
        init(stoppedUrl);
        assertTrue(requestAd().contains("Ad server unreachable at " + stoppedUrl + "/ads"));
    }

    @Test
    public void clickPingsClickTrackingOnlyAfterAnAd() throws Exception {
        init(server.getUrl() + "/inline");
        // A click before any ad pings nothing, which is why the log holds exactly one click ping
        // after the ad.
        helper.oblenoOnClickAd();
        requestAd();
        helper.oblenoOnClickAd();
        assertTrue(arrives(server, "/track?e=click"));
        assertEquals(1, server.getRequests().stream().filter(l -> l.contains("e=click")).count());
    }

    @Test
    public void completePingsCompleteTracking() throws Exception {
        init(server.getUrl() + "/inline");
        requestAd();
        helper.oblenoPrerollComplete();
        assertTrue(arrives(server, "/track?e=complete&t="));
    }

    @Test
    public void wrapperIsFollowedWithItsTracking() throws Exception {
        init(server.getUrl() + "/wrapper");
        // The wrapper folder's answer leads to the inline ad, so the inline request follows and
        // both layers' impressions and completes are pinged.
        assertTrue(requestAd().contains("mediaUrl=" + server.getUrl() + "/media/preroll.mp3"));
        assertTrue(arrives(server, "GET /inline/ads"));
        assertTrue(arrives(server, "e=wrapper-impression"));
        assertTrue(arrives(server, "e=impression"));
        helper.oblenoPrerollComplete();
        assertTrue(arrives(server, "e=wrapper-complete"));
    }

    @Test
    public void firstPlayableOfSeveralAdsIsUsed() throws Exception {
        init(server.getUrl() + "/several");
        String event = requestAd();
        // The first ad of /several has no playable media, so the second is used; only the chosen
        // ad's tracking (e=second) is pinged and no-media's is not.
        assertTrue(event, event.contains("mediaUrl=" + server.getUrl() + "/media/second.mp3, key=adUrl, duration=20"));
        assertTrue(arrives(server, "e=second"));
        assertFalse(server.getRequests().toString().contains("e=no-media"));
    }

    @Test
    public void noAdGivesErrorAndPingsTheDaastError() throws Exception {
        init(server.getUrl() + "/noad");
        assertTrue(requestAd().contains("No ad in the response"));
        // The empty answer still pings its DAAST error URL, besides the error event to JS.
        assertTrue(arrives(server, "e=daast-error"));
    }
}
