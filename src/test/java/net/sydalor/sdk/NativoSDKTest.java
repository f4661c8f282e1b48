/*
 * Tests the SDK's ad requests and its log helpers under Robolectric, against a local ad server
 * over the folder src/test/resources/nativo. Each test starts its own server before it runs and
 * stops it afterwards. fetch points the SDK at that server, asks for one placement and pumps the
 * main looper until the listener answers. The checks cover the parsed ad fields, the width query
 * on image URLs, a placement with no ad, error logging on bad JSON, and the tag and level of each
 * log call.
 */
package net.sydalor.sdk;

import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalAdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativoSDKTest {
    private LocalAdServer server;

    @Before
    public void startServer() {
        server = new LocalAdServer(new File("src/test/resources/nativo")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Requests a placement through the SDK from the local server and returns what the listener got. */
    static List<NativoAdData> fetch(LocalAdServer server, long placementId) throws InterruptedException {
        NativoSDK sdk = NativoSDK.sharedInstance(RuntimeEnvironment.getApplication());
        // Replaces the SDK's server on every call, so each fetch goes to the server passed in,
        // whatever an earlier test set; placement 1001 then arrives as GET /sdk/1001.
        sdk.nativoServer = new NativoServer(server.getUrl() + "/sdk/", server.getUrl() + "/dfp");
        List<List<NativoAdData>> answers = new ArrayList<>();
        sdk.requestAds(placementId, ads -> {
            // The listener must be delivered on the main looper, not on the thread that did the
            // request.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(ads);
        });
        // Waits up to 250 rounds of 20 ms, about 5 s. The sleep gives other threads time to work,
        // and idle() then runs whatever they posted to the main looper, the listener included.
        for (int i = 0; i < 250 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required, but the answer itself may be null, which the
        // malformed-JSON test relies on.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void requestAdsReturnsThePlacementFromTheServer() throws Exception {
        List<NativoAdData> ads = fetch(server, 1001);

        assertEquals(List.of("GET /sdk/1001"), server.getRequests());
        assertEquals(1, ads.size());
        NativoAdData ad = ads.get(0);
        assertTrue(ad.isAdContentAvailable);
        assertEquals(1001, ad.placementID);
        assertEquals("Ten songs for a long drive", ad.title);
        assertEquals(server.getUrl() + "/article", ad.sponsoredArticleURL);
        assertEquals(1000, ad.sysInfo.viewableDelay);
        assertEquals(50, ad.sysInfo.viewableRatio);
    }

    @Test
    public void imageUrlsTakeTheWidth() throws Exception {
        NativoAdData ad = fetch(server, 1001).get(0);

        assertEquals(server.getUrl() + "/img/preview.jpg?mode=max&width=300", ad.URLToPreviewImageWithWidth(300));
        // A width of 0 or below, as with -1 next, gives the bare URL with no mode or width query.
        assertEquals(server.getUrl() + "/img/preview.jpg", ad.URLToPreviewImageWithWidth(0));
        assertEquals(server.getUrl() + "/img/author.jpg?mode=max&width=64", ad.URLToAuthorImageWithWidth(64));
        assertEquals(server.getUrl() + "/img/author.jpg", ad.URLToAuthorImageWithWidth(-1));
    }

    @Test
    public void placementWithoutAdHasNoContent() throws Exception {
        NativoAdData ad = fetch(server, 1002).get(0);

        assertFalse(ad.isAdContentAvailable);
        assertEquals(1002, ad.placementID);
        assertNull(ad.title);
    }

    @Test
    public void malformedOrIncompleteJsonGivesNullAndAnError() throws Exception {
        for (long placementId : new long[] {1003, 1004, 9999}) {
            // The log is cleared for each placement, so an error left by an earlier id can't
            // satisfy the check for the next one.
            ShadowLog.clear();
            assertNull(fetch(server, placementId));
            assertTrue(ShadowLog.getLogsForTag(NativoConstants.NATIVO_SDK).stream()
                    .anyMatch(log -> log.type == Log.ERROR));
        }
    }

    @Test
    public void logCallsUseTheSdkTag() {
        ShadowLog.clear();
        NativoSDK.logDebug("debug line");
        NativoSDK.logError("error line");
        Exception e = new IllegalStateException("broken");
        NativoSDK.logException(e);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(NativoConstants.NATIVO_SDK);
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("debug line", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("error line", logs.get(1).msg);
        // For logException only the throwable is compared, not the message text.
        assertSame(e, logs.get(2).throwable);
    }
}
