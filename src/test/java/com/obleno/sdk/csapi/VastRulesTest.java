/*
 * Checks, without the helper, the rules the preroll jobs rest on. AdParser.parseAd is fed roots
 * built in the test, and the VastAd getters are read from the getters.xml resource.
 * AdUtils.parseTimeToSeconds is checked on sample strings. Two tests start OblenoSDK against a
 * LocalAdServer on an empty temporary folder, so every path answers 404 until a file is written.
 * That lets them see which error URL a DAAST root pings, and how the tracking queue retries a
 * failed ping and drops an outdated one.
 */
package com.obleno.sdk.csapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.TrackingQueueSettings;
import com.obleno.sdk.csapi.adinfo.AdList;
import com.obleno.sdk.csapi.adinfo.AdParser;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.request.source.AdRequestSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.InlineAd;
import com.obleno.sdk.csapi.adinfo.vast.ads.VastAd;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.adinfo.vo.AdListItem;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.tracking.ImpressionTracker;
import com.obleno.sdk.net.AdUtils;
import com.obleno.sdk.podcast.TrackingQueueStore;
import com.obleno.sdk.podcast.TrackingRequest;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import localserver.LocalAdServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The rules the preroll jobs rest on: what parseAd makes of a root, what AdInfo reads, the time
 * format, and the tracking queue's retry and discard.
 */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    /**
     * Each "AD" in the root becomes one empty inline ad, so "ADAD" gives two; the source is always
     * CLIENT_SIDE.
     */
    private static AdParser parse(String root) throws Exception {
        return AdParser.parseAd(xml(root.replace("AD", "<Ad><InLine/></Ad>")), AdData.AdDataSource.CLIENT_SIDE);
    }

    @Test
    public void parseAdChoosesByRootAndVersion() throws Exception {
        assertTrue(parse("<VAST version=\"2.0\">AD</VAST>") instanceof InlineAd);
        assertTrue(parse("<VAST version=\"3.0\">AD</VAST>") instanceof InlineAd);
        assertTrue(parse("<VAST version=\"4.0\">AD</VAST>") instanceof InlineAd);
        assertTrue(parse("<VAST>AD</VAST>") instanceof InlineAd);
        assertTrue(parse("<DAAST version=\"1.0\">AD</DAAST>") instanceof InlineAd);
        // Two ads under one root give an AdList rather than a single InlineAd.
        assertEquals(2, ((AdList) parse("<VAST version=\"3.0\">ADAD</VAST>")).getAds().size());
        // a template root is VAST 1.1, which is not read: no ad, and an empty list for several
        assertNull(parse("<template>AD</template>"));
        assertTrue(((AdList) parse("<template>ADAD</template>")).getAds().isEmpty());
        assertNull(parse("<Obleno>AD</Obleno>"));
        // A recognised root with no Ad inside gives null, the same as an unknown root.
        assertNull(parse("<VAST version=\"3.0\"></VAST>"));
    }

    @Test
    public void adInfoReadsTheAd() throws Exception {
        Element root;
        try (InputStream in = getClass().getResourceAsStream("/vast/getters.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        // getters.xml is expected to hold one inline ad; the cast fails for a wrapper or several
        // ads.
        VastAd vast = ((InlineAd) AdParser.parseAd(root, AdData.AdDataSource.CLIENT_SIDE)).getVastAd();
        assertEquals("a1", vast.getAdId());
        assertEquals("Local", vast.getAdSystem());
        assertEquals("Getters", vast.getAdTitle());
        assertEquals("http://127.0.0.1/i", vast.getImpressions().get(0).url);
        assertEquals(2, vast.getExtensions().getLength());

        // toAdDetails gets the request source, here just the ad request URL.
        AdDetails details = vast.toAdDetails(new AdRequestSource("http://127.0.0.1/ads"));
        assertTrue(details.valid);
        assertEquals("c1", details.creativeId);
        assertEquals(2, details.sequence);
        assertEquals("http://127.0.0.1/a.aac", details.mediaUrl);
        assertEquals("audio/aac", details.mimeType);
        assertEquals(62, details.duration);
        assertEquals("http://127.0.0.1/landing", details.clickThroughUrl);
        assertEquals(Arrays.asList("http://127.0.0.1/c1", "http://127.0.0.1/c2"), details.clickTrackingUrl);
        assertEquals(Arrays.asList("http://127.0.0.1/mid"), details.trackingEvents.get("midpoint"));
        assertEquals("{\"k\":\"v\"}", details.adParameters);
        assertEquals("SIMID", details.apiFramework);

        // toAdListItems is called with null and still yields at least one item.
        AdListItem item = vast.toAdListItems(null).get(0);
        assertEquals(10, item.trigger.offset);
        assertEquals(5, item.duration);
        assertEquals("image/png", item.staticResource.creativeType);
        assertEquals("http://127.0.0.1/nl-landing", item.clickThroughUrl);
        assertEquals(Arrays.asList("http://127.0.0.1/nl"), item.trackingEvents.get("creativeView"));
        assertTrue(item.valid);

        CompanionAd image = vast.getCompanionAds().get(0);
        assertEquals(CompanionAd.ResourceType.STATIC_RESOURCE, image.getResourceType());
        assertEquals("http://127.0.0.1/companion.png", image.resource);
        assertEquals("image/png", image.getStaticResource().creativeType);
        assertEquals("http://127.0.0.1/companion-landing", image.getClickThroughUrl());
        assertEquals(CompanionAd.ResourceType.HTML_RESOURCE, vast.getCompanionAds().get(1).getResourceType());
        assertEquals("<b>hi</b>", vast.getCompanionAds().get(1).resource);

        InteractiveAdInfo interactive = vast.getInteractiveAd().toInteractiveAdInfo();
        assertEquals("{\"text\":\"Like it?\"}", interactive.parameters.values.get("title"));
        // Parameter values are kept as strings, so the number 10000 is compared as "10000".
        assertEquals("10000", interactive.parameters.values.get("initialInactivityTimeInMillis"));
        assertEquals("http://127.0.0.1/x", interactive.action.params.get("url"));
    }

    @Test
    public void timesAreHoursMinutesSecondsWithOptionalFraction() {
        // "01:02:03.5" gives 1×3600 + 2×60 + 3 = 3723; the fraction is dropped.
        assertEquals(3723, AdUtils.parseTimeToSeconds("01:02:03.5"));
        assertEquals(30, AdUtils.parseTimeToSeconds("00:00:30"));
        // Hours need two digits, minutes must be under 60 and all three parts are required, or -1
        // comes back; null gives 0 rather than -1.
        assertEquals(-1, AdUtils.parseTimeToSeconds("1:02:03"));
        assertEquals(-1, AdUtils.parseTimeToSeconds("00:60:00"));
        assertEquals(-1, AdUtils.parseTimeToSeconds("00:30"));
        assertEquals(0, AdUtils.parseTimeToSeconds(null));
    }

    @Test
    public void clientSideDaastPingsOnlyTheRootsError() throws Exception {
        LocalAdServer server = new LocalAdServer(folder.newFolder()).start();
        try {
            // OblenoSDK points at the empty-folder server, so every error ping lands in its
            // request log.
            OblenoSDK.init(RuntimeEnvironment.getApplication(), "i", "p", OblenoSDKServer.createHTTPServer(server.getUrl()), new OblenoSDKConfig());
            String url = server.getUrl();
            // An Error inside the parsed ad's InLine is not pinged by parsing, which the exact log
            // below confirms.
            assertTrue(parse("<DAAST version=\"1.0\"><Ad><InLine><Error>" + url + "/ad-error</Error></InLine></Ad></DAAST>") instanceof InlineAd);
            // A root with only an Error and no ad parses to null, and the root's Error URL is
            // pinged.
            assertNull(parse("<DAAST version=\"1.0\"><Error>" + url + "/no-ad</Error></DAAST>"));
            assertTrue(PrerollAdTest.arrives(server, "GET /no-ad"));
            assertEquals(Arrays.asList("GET /no-ad"), server.getRequests());
        } finally {
            server.stop();
        }
    }

    @Test
    public void queueRetriesAFailedPingAndDropsOldOnes() throws Exception {
        File served = folder.newFolder();
        LocalAdServer server = new LocalAdServer(served).start();
        try {
            OblenoSDK.init(RuntimeEnvironment.getApplication(), "i", "p", OblenoSDKServer.createHTTPServer(server.getUrl()), new OblenoSDKConfig());
            // firstSeen is set one hour past maxAgeHours, so the queue must discard this request;
            // it never shows up in the log.
            TrackingRequest old = new TrackingRequest(new URL(server.getUrl() + "/old"));
            old.firstSeen = new Date(System.currentTimeMillis() - (TrackingQueueSettings.getInstance().maxAgeHours + 1) * 3600_000L);
            OblenoSDK.getTrackingQueue().add(old);
            // /later has no file yet, so the first ping gets 404 and stays queued.
            ImpressionTracker.ping(server.getUrl() + "/later");
            assertTrue(PrerollAdTest.arrives(server, "GET /later"));
            long failedAt = System.currentTimeMillis();
            Thread.sleep(300);
            // Writing the file now lets the retry succeed.
            Files.write(new File(served, "later").toPath(), "ok".getBytes());
            while (server.getRequests().size() < 2 && System.currentTimeMillis() - failedAt < 5000) {
                Thread.sleep(10);
            }
            assertEquals(Arrays.asList("GET /later", "GET /later"), server.getRequests());
            // The retry is not immediate: at least 900 ms pass between the failure and the second
            // request.
            assertTrue(System.currentTimeMillis() - failedAt >= 900);
            // The queue empties only once the retried ping has succeeded and the outdated request
            // has been dropped.
            while (TrackingQueueStore.size() > 0 && System.currentTimeMillis() - failedAt < 5000) {
                Thread.sleep(10);
            }
            assertEquals(0, TrackingQueueStore.size());
        } finally {
            server.stop();
        }
    }
}
