package net.sydalor.sdk;

public interface INativoServer {
    /**
     * A basic request with a String response.
     * @param stringUrl the URL to request
     * @param listener receives the response or the error; may be null
     */
    void request(String stringUrl, Listener listener);

    /**
     * The base URL for this server
     */
    String getBaseUrl();

    /**
     * The url from which to fetch dfp ads
     */
    String getDFPUrl();

    /**
     * Receives the result of request; fireTrackingURL passes null when it needs no result.
     */
    interface Listener {
        void response(String response);
        void error(Exception e);
    }
}
