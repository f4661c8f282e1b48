/*
 * Tests ResourceFetchTask, the player's HTTP data source factory and SonarReporter's self-declared
 * URL upload against local servers. fetch starts a task whose callback offers its result to a
 * one-slot queue, then waits up to 15 seconds for it. The data source test runs its own HttpServer
 * to capture request headers and records TransferListener calls through a dynamic proxy. The
 * upload test polls the requests that the JsHost server has logged.
 */
package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.obleno.sdk.net.ResourceFetchTask;
import com.obleno.sdk.player.datasource.ObleNoHttpDataSourceFactory;
import com.obleno.sdk.sonar.SonarReporter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * ResourceFetchTask's results, the player's HTTP data sources and the self-declared upload.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPartsTest {
    private final JsHost host = new JsHost("fetch").initialized();
    /**
     * Capacity 1 with offer means any further result is dropped while one is waiting, so fetch
     * empties the queue first.
     */
    private final BlockingQueue<ResourceFetchTask.FetchResult> results = new ArrayBlockingQueue<>(1);

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void fetchGivesImagesAsBitmapsAndOtherBodiesAsText() throws Exception {
        ResourceFetchTask.FetchResult image = fetch("image/png", host.server.getUrl() + "/companion.png");
        ResourceFetchTask.FetchResult page = fetch("text/html", host.server.getUrl() + "/page.html");

        assertEquals(200, image.responseCode);
        // An image MIME type gives a decoded Bitmap in body, so the width comes from the
        // resource's pixels; other types give the body as a String with its trailing newline kept.
        assertEquals(30, ((Bitmap) image.body).getWidth());
        assertEquals("image/png", image.contentType);
        assertEquals("<p>companion</p>\n", page.body);
    }

    @Test
    public void fetchFailuresGiveTheirCodes() throws Exception {
        // A resource the server does not have is expected to give the code -100 rather than an
        // HTTP status.
        assertEquals(-100, fetch("image/png", host.server.getUrl() + "/missing.png").responseCode);
        ResourceFetchTask.start("text/html", results::offer, "not a url");
        // An unparsable URL gives no callback at all, so the poll waits one second and returns
        // null.
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void fetchTimeoutGivesMinusTwo() throws Exception {
        // With a backlog of 1 on loopback, the connection can be queued but is never accepted or
        // answered, so the fetch can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ResourceFetchTask.FetchResult result = fetch("text/html", "http://127.0.0.1:" + silent.getLocalPort() + "/slow");
            assertEquals(-2, result.responseCode);
        }
    }

    @Test
    public void playerDataSourceSendsItsHeadersAndReportsTransfers() throws Exception {
        Map<String, String> headers = new ConcurrentHashMap<>();
        HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stream.createContext("/", exchange -> {
            // HttpServer changes the case of header names, so they are stored lower-cased and
            // looked up that way below.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            // The content length of 4 matches the four bytes written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        stream.start();
        List<String> transfers = new CopyOnWriteArrayList<>();
        // The dynamic proxy implements every TransferListener method by recording its name, so no
        // stub is needed for each callback; the lambda's result is ignored because these methods
        // return void.
        TransferListener listener = (TransferListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TransferListener.class},
                (proxy, method, args) -> transfers.add(method.getName()));
        ObleNoHttpDataSourceFactory factory = new ObleNoHttpDataSourceFactory("GruvrPlayer/1.0", listener);
        // A default request property set on the factory is expected to reach the server as a
        // header.
        factory.setDefaultRequestProperties(Map.of("X-Station", "42"));
        HttpDataSource source = factory.createDataSource();
        try {
            source.open(new DataSpec(Uri.parse("http://127.0.0.1:" + stream.getAddress().getPort() + "/live")));
            source.close();
        } finally {
            stream.stop(0);
        }

        assertEquals("GruvrPlayer/1.0", headers.get("user-agent"));
        // Besides the user agent and the default properties, the data source adds a player header
        // of its own, checked here as a fixed string.
        assertEquals("6.9.12", headers.get("x-obleno-player"));
        assertEquals("42", headers.get("x-station"));
        // Only onTransferStart is required; the list is printed in the failure message to show
        // which callbacks did arrive.
        assertTrue(transfers.toString(), transfers.contains("onTransferStart"));
    }

    @Test
    public void selfDeclaredUrlIsUploadedWithTheSnapshot() throws Exception {
        new SonarReporter.SelfDeclaredUrlUpload(null, "http://listener.test/page").run();
        // The upload request is not checked right away; the test polls the server's request log
        // until it shows up.
        host.waitUntil(() -> host.hasRequest("POST /upload/SELF_DECLARED"));

        String upload = host.server.getRequests().stream().filter(r -> r.startsWith("POST /upload/SELF_DECLARED")).findFirst().get();
        assertTrue(upload, upload.contains("\"SELF_DECLARED\":\"http:\\/\\/listener.test\\/page\""));
        assertTrue(upload, upload.contains("\"appName\":\"Gruvr Radio\""));
    }

    private ResourceFetchTask.FetchResult fetch(String mimeType, String url) throws InterruptedException {
        // Clears any leftover result, so a late result from an earlier fetch cannot be taken for
        // this one.
        results.clear();
        ResourceFetchTask.start(mimeType, results::offer, url);
        return results.poll(15, TimeUnit.SECONDS);
    }
}
