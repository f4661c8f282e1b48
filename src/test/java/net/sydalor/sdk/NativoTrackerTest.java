/*
 * Tests the tracker's viewability impression and its tracking-URL request under Robolectric. setUp
 * fetches placement 1001 from a local server, whose sysInfo gives a 1000 ms delay and a ratio of
 * 50. It lays the ad view out inside a 200 px scroll container and reaches the tracker's private
 * WebView to see the pixel page. The tests set the scroll position by hand, dispatch the scroll
 * event, then move the main looper's clock forward with pass, so all timing is virtual.
 */
package net.sydalor.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.time.Duration;

import localserver.LocalAdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativoTrackerTest {
    private LocalAdServer server;
    private NativoAdData ad;
    /** Scrolls over a 160 px spacer, the 100 px ad view and a filler; 200 px tall. */
    private ScrollView container;
    private View adView;
    private NativoTracker tracker;
    private ShadowWebView webView;

    @Before
    public void setUp() throws Exception {
        server = new LocalAdServer(new File("src/test/resources/nativo")).start();
        ad = NativoSDKTest.fetch(server, 1001).get(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Layout: the spacer spans 0 to 160, the ad 160 to 260 and the filler 260 to 660. The
        // container shows 200 px, so at scroll y the window spans y to y+200.
        column.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 160);
        adView = new View(activity);
        column.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        column.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 400);
        container.addView(column);
        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // Lets pending main-looper work, such as layout, run before the tracker is made.
        shadowOf(Looper.getMainLooper()).idle();

        tracker = new NativoTracker(container);
        // The tracker's private WebView is where it loads the pixel page; nothing else leads to it.
        webView = shadowOf((WebView) ReflectionHelpers.getField(tracker, "webView"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void scrollTo(int y) {
        container.scrollTo(0, y);
        // Android calls this package-private method when it draws a frame after a scroll; Robolectric draws none.
        ReflectionHelpers.callInstanceMethod(container.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private static void pass(int millis) {
        // Advances the looper's virtual clock by millis and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firesTheImpressionOnceAfterTheDelayOfVisibleTime() {
        // Worked numbers: at scroll 0 the window spans 0 to 200, so 40 of the ad's 100 px show,
        // 40%. At 100 it spans 100 to 300 and the whole ad shows. At 300 nothing of it shows.
        tracker.startAdPlacementTrackingOnView(adView, ad);

        scrollTo(300); // entirely off screen
        pass(5000);
        scrollTo(0); // 40% visible, under the ratio of 50
        pass(5000);
        scrollTo(100); // fully visible
        // 600 ms of visible time is under the 1000 ms delay, so nothing fires yet.
        pass(600);
        scrollTo(0); // under the ratio: pauses, and the delay starts over
        pass(5000);
        scrollTo(100);
        // 900 ms, again under the delay. Had the earlier 600 ms carried over, 1500 ms would have
        // fired by now, so this proves the count starts over.
        pass(900);
        adView.setVisibility(View.INVISIBLE); // hidden: pauses, and the delay starts over
        // Scrolls to the same place only to dispatch a scroll event after the visibility change.
        scrollTo(100);
        pass(5000);
        assertNull(webView.getLastLoadDataWithBaseURL());

        adView.setVisibility(View.VISIBLE);
        scrollTo(100);
        // 999 ms after the view is shown again nothing has loaded, and at exactly 1000 ms the
        // pixel page loads, so the delay counts from this scroll.
        pass(999);
        assertNull(webView.getLastLoadDataWithBaseURL());
        pass(1);
        ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
        assertNotNull(page);
        // The pixel goes out as a data page whose base URL is the ad's article URL, with the vcpm
        // pixel as an img tag.
        assertEquals(server.getUrl() + "/article", page.baseUrl);
        assertTrue(page.data.contains("<img src='" + server.getUrl() + "/pixel/vcpm'"));

        // Starting tracking again on the same view and ad, then holding it fully in view for 5 s,
        // must load no new page: the very same page object stays last.
        tracker.startAdPlacementTrackingOnView(adView, ad);
        scrollTo(0);
        scrollTo(100);
        pass(5000);
        assertSame(page, webView.getLastLoadDataWithBaseURL());
    }

    @Test
    public void fireTrackingUrlRequestsItFromTheServer() throws Exception {
        tracker.fireTrackingURL(ad, server.getUrl() + "/track/click?placement=1001");

        // Polls for up to about 5 s, since fireTrackingURL returns before the request reaches the
        // server. The looper is never run here.
        for (int i = 0; i < 250 && !server.getRequests().contains("GET /track/click?placement=1001"); i++) {
            Thread.sleep(20);
        }
        // On failure the message lists every request the server saw.
        assertTrue(server.getRequests().toString(), server.getRequests().contains("GET /track/click?placement=1001"));
    }
}
