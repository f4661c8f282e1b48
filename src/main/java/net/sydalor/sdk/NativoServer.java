/*
 * Fetches a URL's body as text and passes it to a listener, and holds the two base URLs that
 * callers build request URLs from. request queues a job through
 * AdvertisingIdClient.runInBackground. That job calls get, which opens an HttpURLConnection with
 * ten-second connect and read timeouts, turns any status but 200 into an IOException and reads the
 * body as UTF-8. The text goes to listener.response. An IOException goes to listener.error, or to
 * NativoSDK.logException when the listener is null, so a null listener makes the request
 * fire-and-forget.
 */
package net.sydalor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests URLs with HTTP GET on a background thread.
 */
public class NativoServer implements INativoServer {

    /**
     * Used as both the connect timeout and the read timeout; a wait longer than this throws an
     * IOException, which takes the listener's error path.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String baseUrl;
    private final String dfpUrl;

    /**
     * @param baseUrl the URL to which a placement ID is appended to request its ads
     *                (default {@link NativoConstants#BASE_URL})
     * @param dfpUrl the URL of the DFP ads (default {@link NativoConstants#DFP_BASE_URL})
     */
    public NativoServer(String baseUrl, String dfpUrl) {
        this.baseUrl = baseUrl;
        this.dfpUrl = dfpUrl;
    }

    @Override
    public void request(final String stringUrl, final Listener listener) {
        AdvertisingIdClient.runInBackground(new Runnable() {
            public void run() {
                // Only IOException is caught, so a runtime exception thrown by get or by the
                // listener's own callbacks is not passed to listener.error.
                try {
                    String response = get(stringUrl);
                    if (listener != null) {
                        listener.response(response);
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        listener.error(e);
                    } else {
                        NativoSDK.logException(e);
                    }
                }
            }
        });
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getDFPUrl() {
        return dfpUrl;
    }

    private static String get(String stringUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(stringUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any other code, including other 2xx codes such as 204, becomes an IOException whose
            // message names the code and the URL, e.g. "HTTP 404 from <url>".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + stringUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream, so the whole body
                // is in memory before decoding; a multi-byte UTF-8 character split across two
                // chunks is still decoded whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception path, so the connection is released even when
            // the status check throws.
            connection.disconnect();
        }
    }
}
