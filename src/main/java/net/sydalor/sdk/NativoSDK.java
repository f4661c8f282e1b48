package net.sydalor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import static net.sydalor.sdk.NativoConstants.NATIVO_SDK;

/**
 * Entry point of the SDK: requests the ads of a placement and logs what the SDK does.
 */
public class NativoSDK {

    /** Receives the ads of a placement on the main thread. */
    public interface AdsListener {
        /**
         * @param ads one entry per placement in the response (check {@link NativoAdData#isAdContentAvailable}),
         *            or null when the response could not be fetched or was malformed
         */
        void onAds(List<NativoAdData> ads);
    }

    /**
     * This is created lazily under the class lock in sharedInstance(Context). The context argument
     * is not kept.
     */
    private static NativoSDK sharedInstance;

    /** The server from which ads and tracking URLs are requested; replace it to use another server. */
    public INativoServer nativoServer = new NativoServer(NativoConstants.BASE_URL, NativoConstants.DFP_BASE_URL);

    private NativoSDK() { }

    /**
     * @param context any context of the application
     * @return the one instance of the SDK
     */
    public static synchronized NativoSDK sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new NativoSDK();
        }
        return sharedInstance;
    }

    /**
     * Requests the ads of a placement: GET {@link INativoServer#getBaseUrl()} followed by the placement ID.
     * @param placementId the placement to fill
     * @param listener receives the ads, or null with an error logged, on the main thread
     */
    public void requestAds(final long placementId, final AdsListener listener) {
        // The handler is bound to the main looper, so listener gets its result on the main thread
        // whatever thread the server calls back on.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        nativoServer.request(nativoServer.getBaseUrl() + placementId, new INativoServer.Listener() {
            public void response(String response) {
                // The raw body goes to parseAds. A malformed body reaches the listener as null.
                deliver(NativoAdData.parseAds(response));
            }

            public void error(Exception e) {
                logError("Could not fetch the ads of placement " + placementId);
                logException(e);
                // A failed fetch still calls the listener, with null, so the caller gets an answer
                // either way.
                deliver(null);
            }

            private void deliver(final List<NativoAdData> ads) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onAds(ads);
                    }
                });
            }
        });
    }

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(NATIVO_SDK, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(NATIVO_SDK, String.valueOf(message));
    }

    public static void logException(Exception e) {
        Log.e(NATIVO_SDK, String.valueOf(e), e);
    }
}
