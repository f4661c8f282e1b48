/*
 * Drives OblenoCompanionView and CompanionAdView under Robolectric, with a JsHost serving the
 * stream test folder, and records every listener callback as a string in heard. Loads are posted
 * to the main looper, so each step is followed by idle() before any check. The WebViews the views
 * create are found as their last WebView child. The tests then steer those WebViews through the
 * shadow's WebViewClient and WebChromeClient to fake errors, page starts and progress.
 */
package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obleno.sdk.companionView.OblenoCompanionListener;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.interactiveAds.companion.dialog.CompanionAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * OblenoCompanionView's load, error, fallback, reload, out-of-context and background rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionViewTest {
    /**
     * Fields are set in declaration order, so host must come first: the view and both URLs use its
     * activity and server.
     */
    private final JsHost host = new JsHost("stream").initialized();
    private final List<String> heard = new ArrayList<>();
    private final OblenoCompanionView view = new OblenoCompanionView(host.activityController.get());
    /**
     * page and banner are the primary and fallback URLs for loadUrls; the tests expect banner to
     * load only after page fails or times out.
     */
    private final String page = host.server.getUrl() + "/page";
    private final String banner = host.server.getUrl() + "/banner";

    {
        // This instance initializer runs for each test, so every test gets a fresh view attached
        // to the activity with a listener that records fail lines as "fail <error> <url>".
        host.activityController.get().setContentView(view);
        view.setCompanionListener(new OblenoCompanionListener() {
            @Override
            public void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String error, String failingUrl) {
                heard.add("fail " + error + " " + failingUrl);
            }

            @Override
            public void onCompanionViewOutOfContext(OblenoCompanionView companionView) {
                heard.add("out of context");
            }
        });
    }

    @After
    public void tearDown() {
        // Each test builds its own JsHost and ad server, so each server is stopped here.
        host.server.stop();
    }

    @Test
    public void htmlCreativeLoadsAsDataWithTheViewport() {
        CompanionAdView adView = new CompanionAdView(host.activityController.get());
        adView.loadMedia("<b>Hi</b>", CompanionAd.ResourceType.HTML_RESOURCE, "text/html");
        idle();

        // HTML is loaded as data rather than from a URL, so the shadow's last load data holds the
        // wrapped page.
        String data = shadowOf(lastWebView(adView)).getLastLoadData().data;
        assertTrue(data, data.startsWith("<html><head><meta name=\"viewport\""));
        assertTrue(data, data.contains("<b>Hi</b>"));
    }

    @Test
    public void failedPageReportsAndLoadsTheFallback() {
        view.loadUrls(page, banner);
        idle();
        WebView first = lastWebView(view);
        // Calls the client's error callback directly with code 404 and description "Not Found",
        // the way WebView reports a failed page load.
        shadowOf(first).getWebViewClient().onReceivedError(first, 404, "Not Found", page);
        idle();

        assertEquals("fail Not Found " + page, heard.get(0));
        WebView fallback = lastWebView(view);
        // The fallback is expected in a new WebView, the last child, rather than in the one that
        // failed.
        assertEquals(banner, shadowOf(fallback).getLastLoadedUrl());

        // a failing fallback is reported, not loaded again
        shadowOf(fallback).getWebViewClient().onReceivedError(fallback, 404, "Not Found", banner);
        idle();
        // Both failures reach the listener in order, each with its own failing URL.
        assertEquals(List.of("fail Not Found " + page, "fail Not Found " + banner), heard);
        assertEquals(fallback, lastWebView(view));
    }

    @Test
    public void aFetchStillRunningWhenANewLoadStartsIsDropped() throws Exception {
        // The latch holds back the slow server's reply until the HTML load has replaced the image
        // request, so the image arrives late.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Returns without answering if the server thread is interrupted while waiting.
                return;
            }
            // The reply is a real PNG from the test resources, so if the stale result were applied
            // it would show up as an ImageView child.
            byte[] png = Files.readAllBytes(Paths.get("src/test/resources/stream/companion.png"));
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        slow.start();
        CompanionAdView adView = new CompanionAdView(host.activityController.get());
        adView.loadMedia("http://127.0.0.1:" + slow.getAddress().getPort() + "/old.png", CompanionAd.ResourceType.STATIC_RESOURCE, "image/png");
        adView.loadMedia("<b>New</b>", CompanionAd.ResourceType.HTML_RESOURCE, "text/html");
        answer.countDown();
        // Gives the server thread time to send the image and the fetch time to finish before
        // idle() runs any callback it posted.
        Thread.sleep(500);
        idle();
        slow.stop(0);

        for (int i = 0; i < adView.getChildCount(); i++) {
            // No ImageView child means the late image result was dropped, not added beside the
            // HTML.
            assertFalse(adView.getChildAt(i) instanceof ImageView);
        }
        assertTrue(shadowOf(lastWebView(adView)).getLastLoadData().data.contains("<b>New</b>"));
    }

    @Test
    public void pageNotFinishedInFiveSecondsTimesOutToTheFallback() {
        view.loadUrls(page, banner);
        idle();
        WebView first = lastWebView(view);
        shadowOf(first).getWebViewClient().onPageStarted(first, page, null);
        // Moves the main looper's clock forward exactly 5000 ms after onPageStarted, with no
        // onPageFinished, which is enough for the timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // The error text itself ends in a space and the listener adds another before the URL,
        // hence the two spaces before page.
        assertEquals("fail The request timed out! timeout= 5000 ms.  " + page, heard.get(0));
        assertEquals(banner, shadowOf(lastWebView(view)).getLastLoadedUrl());
    }

    @Test
    public void reloadRetriesOnlyAnUnfinishedLoad() {
        view.loadUrls(page, banner);
        idle();
        WebView first = lastWebView(view);
        // The first load has not reported 100% progress, so reload is expected to retry it in a
        // new WebView.
        view.reload();
        idle();
        WebView retried = lastWebView(view);
        // Progress 100 marks the retried load finished, so the second reload must leave it in
        // place.
        shadowOf(retried).getWebChromeClient().onProgressChanged(retried, 100);
        view.reload();
        idle();

        // Reference comparison: the retry created a new WebView rather than reusing the first.
        assertTrue(first != retried);
        assertEquals(page, shadowOf(retried).getLastLoadedUrl());
        assertEquals(retried, lastWebView(view));
    }

    @Test
    public void clearSendsOutOfContextOnlyAfterALoad() {
        // A clear before any load is expected to send no out-of-context event.
        view.clear();
        idle();
        view.loadUrls(page, banner);
        idle();
        view.clear();
        idle();

        // Only the clear after loadUrls produced an event, and that clear also removed every
        // child.
        assertEquals(List.of("out of context"), heard);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void loadInTheBackgroundIsIgnored() {
        // Pause then stop puts the activity in the background before the load is requested.
        host.activityController.pause().stop();
        view.loadUrls(page, banner);
        idle();

        // No WebView child at all means the load was ignored outright, not held until later.
        assertNull(lastWebView(view));
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the WebView that comes last in child order, or null when there is none; the tests
     * treat the last one as the newest.
     */
    private static WebView lastWebView(OblenoCompanionView view) {
        WebView last = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof WebView) {
                last = (WebView) view.getChildAt(i);
            }
        }
        return last;
    }
}
