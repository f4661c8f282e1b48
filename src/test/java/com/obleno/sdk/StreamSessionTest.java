/*
 * Drives OblenoHelper the way the JS side does and checks the strings it emits. Each test makes
 * calls on a JsHost, then asserts on the ordered host.events list, on requests logged by
 * host.server, and on the companion view's WebView. JUnit builds a new test instance per test, so
 * each test gets its own host. The GDPR consent in OblenoSDKConfig outlives the config instance
 * that set it, and tearDown puts it back to NOT_ASKED for the next test.
 */
package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elvoria.gruvr.v11.CompanionAdViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.obleno.sdk.companionView.OblenoCompanionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stream sessions, ad breaks and companion views, called as the JS side calls OblenoHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSessionTest {
    /**
     * initialized() leaves one event ahead of the test's own calls, which is why decorateUrl's
     * answers are read from index 1 onwards.
     */
    private final JsHost host = new JsHost("stream").initialized();

    @After
    public void tearDown() {
        host.server.stop();
        // decorateUrl sets DENIED through a throwaway OblenoSDKConfig, and the setting still
        // applies later, so it must be reset here or the next test would see gdpr=false.
        new OblenoSDKConfig().setGDPRConsent(OblenoSDKConfig.GDPRConsent.NOT_ASKED);
    }

    @Test
    public void subscribeSendsTheListenerIdKeptPerInstall() {
        host.helper.subscribeAdEventListener(host.promise());
        // The second subscribe sends the same ID again, so exactly two identical listener-ID
        // events are expected.
        host.helper.subscribeAdEventListener(host.promise());

        String id = OblenoSDK.getListenerID();
        assertEquals(2, host.events.stream().filter(e -> e.equals("obleNoListenerId {listenerId=" + id + "}")).count());
        assertTrue(host.hasEvent("resolve {SUCESSFULLY ADDED LISTENER="));
    }

    @Test
    public void decorateUrlAddsListenerAppVersionAndConsentOnceAsked() {
        // The colon in the app version is percent-encoded as %3A; while consent is NOT_ASKED no
        // gdpr parameter is added.
        String base = "http://radio.test/live.mp3?aw_0_awz.listenerid=" + OblenoSDK.getListenerID() + "&aw_0_awz.appVers=11.14.37%3A1114370";
        host.helper.decorateURL("http://radio.test/live.mp3", host.promise());
        new OblenoSDKConfig().setGDPRConsent(OblenoSDKConfig.GDPRConsent.DENIED);
        // With consent DENIED, the same URL comes back with &aw_0_req.gdpr=false appended to the
        // base.
        host.helper.decorateURL("http://radio.test/live.mp3", host.promise());
        // Text that does not parse as a URL is resolved unchanged, not rejected.
        host.helper.decorateURL("not a url", host.promise());

        assertEquals("resolve " + base, host.events.get(1));
        assertEquals("resolve " + base + "&aw_0_req.gdpr=false", host.events.get(2));
        assertEquals("resolve not a url", host.events.get(3));
    }

    @Test
    public void adBreakLoadsCompanionsAndEndsWithMetadataWithoutContext() throws Exception {
        host.helper.subscribeAdEventListener(host.promise());
        OblenoCompanionView view = createCompanionView();
        host.helper.onPlay("http://radio.test/live.mp3");

        // The aw_0_1st.context value starts a break: "ctx%201" is decoded to "ctx 1" in adStarted
        // and encoded again as "ctx+1" in the companion request URL.
        host.helper.playerMetadata("StreamTitle", "Sponsor?aw_0_1st.context=ctx%201", host.promise());
        // The companion WebView is added to the view after the break starts, not during this call,
        // so the test polls for it.
        host.waitUntil(() -> webView(view) != null);
        WebView page = webView(view);
        String loaded = shadowOf(page).getLastLoadedUrl();
        // Reporting 100% progress to the WebChromeClient stands for the page finishing, which
        // precedes onCompanionViewDidDisplayAd in the asserted order.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Metadata without a context value ends the break, giving adEnded and then
        // onCompanionViewOutOfContext.
        host.helper.playerMetadata("StreamTitle", "Next song", host.promise());
        host.waitUntil(() -> host.hasEvent("onCompanionViewOutOfContext"));

        assertTrue(host.hasEvent("resolve {StreamTitle=Sponsor?aw_0_1st.context=ctx%201}"));
        assertTrue(host.hasEvent("adStarted {oblenoAdEvent=AdData{source=SERVER_SIDE, context=ctx 1}, listenerId=" + OblenoSDK.getListenerID()));
        assertTrue(loaded, loaded.startsWith(host.server.getUrl() + "/companion?aw_0_1st.zoneid=companion-zone&aw_0_1st.context=ctx+1&aw_0_awz.listenerid="));
        assertOrder("creating_companion_view", "onCompanionViewWillLoadAd", "onCompanionViewDidDisplayAd", "adEnded", "onCompanionViewOutOfContext");
    }

    @Test
    public void stopDuringABreakEndsIt() {
        host.helper.subscribeAdEventListener(host.promise());
        host.helper.onPlay("http://radio.test/live.mp3");
        host.helper.playerMetadata("StreamTitle", "aw_0_1st.context=abc", host.promise());
        // onStop inside a break sends adEnded itself, so the later context-free metadata must not
        // send a second one; the count is exactly 1.
        host.helper.onStop();
        host.helper.playerMetadata("StreamTitle", "Next song", host.promise());

        assertEquals(1, host.events.stream().filter(e -> e.startsWith("adEnded")).count());
    }

    @Test
    public void prerollCompanionShowsInTheViewsWithItsClickThrough() throws Exception {
        OblenoCompanionView view = createCompanionView();
        // A preroll is requested with no stream playing; its companion still goes to the view
        // created above.
        host.helper.requestOblenoPrerollAd();
        host.waitUntil(() -> host.hasEvent("onCompanionViewDidDisplayAd"));

        assertTrue(host.hasEvent("OblenoEvent {clickThroughUrl=http://advertiser.test/landing"));
        assertTrue(host.hasRequest("GET /companion.png"));
        // The click opens the companion's own click-through, which differs from the ad's
        // clickThroughUrl checked above.
        view.performClick();
        assertEquals("http://advertiser.test/companion-landing",
                shadowOf(host.activityController.get().getApplication()).getNextStartedActivity().getDataString());
    }

    private OblenoCompanionView createCompanionView() {
        // CompanionAdViewManager wraps the companion view in a LinearLayout; adding the wrapper to
        // the activity's content attaches the view to a window.
        ThemedReactContext themed = new ThemedReactContext(host.reactContext, host.activityController.get());
        LinearLayout wrapper = new CompanionAdViewManager().createView(themed);
        ((ViewGroup) host.activityController.get().findViewById(android.R.id.content)).addView(wrapper);
        return (OblenoCompanionView) wrapper.getChildAt(0);
    }

    /**
     * Returns the first WebView child, or null while the companion page has not been added yet,
     * which is what waitUntil polls on.
     */
    private static WebView webView(OblenoCompanionView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof WebView) {
                return (WebView) view.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Each name's first event must come later than the previous name's first event. A missing name
     * gives -1, which never beats last (at least -1), so it fails too. Only first occurrences
     * count: for events [a, b, a], the names b then a fail (1, then 0) even though an a follows b.
     */
    private void assertOrder(String... names) {
        int last = -1;
        for (String name : names) {
            int index = -1;
            for (int i = 0; i < host.events.size(); i++) {
                if (host.events.get(i).startsWith(name)) {
                    index = i;
                    break;
                }
            }
            assertTrue(name + " after the previous events in " + host.events, index > last);
            last = index;
        }
    }
}
