/*
 * Exercises the dialog that an interactive ad shows after it completes, and the actions its
 * buttons start. setUp serves pixel.png and an empty track file from a temporary folder, starts
 * OblenoSDK against that server with a play session, and takes its InteractiveAdsManagerImpl.
 * Tests build responses with ad(), whose tracker pings /track?e=EVENT for every event. They end
 * the ad and drive time on the main looper with idle. They then check the dialog's texts, button
 * states and countdowns, the intents it starts, and which tracking pings the server logged.
 * tearDown replaces the ad with an empty response and stops playing, so no dialog or timer carries
 * into the next test.
 */
package com.obleno.sdk.interactiveAds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdInfo;
import com.obleno.sdk.csapi.tracking.EventTracker;
import com.obleno.sdk.interactiveAds.actions.BrowseAction;
import com.obleno.sdk.interactiveAds.actions.CalendarAction;
import com.obleno.sdk.interactiveAds.actions.PermissionAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import localserver.LocalAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InteractiveAdsTest {
    /**
     * Base64 of the image the server serves as pixel.png, which every ad() uses as its media.
     */
    private static final String PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private LocalAdServer server;
    private ActivityController<Activity> activity;
    private InteractiveAdsManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "pixel.png").toPath(), Base64.getDecoder().decode(PIXEL_PNG));
        // An empty track file gives tracking pings a served answer, so they are not failures.
        Files.write(new File(root, "track").toPath(), new byte[0]);
        server = new LocalAdServer(root).start();
        // Silences the server's per-request log; getRequests still records each line.
        server.setLog(line -> { });
        activity = Robolectric.buildActivity(Activity.class).setup();
        OblenoSDK.init(RuntimeEnvironment.getApplication(), "install-1", "test-player",
                OblenoSDKServer.createHTTPServer(server.getUrl()), new OblenoSDKConfig());
        OblenoSDK.onPlay(server.getUrl() + "/stream");
        manager = OblenoSDK.getInteractiveAdsManager();
    }

    @After
    public void tearDown() {
        // Replacing the current ad with an empty response drops its pending dialog and timers
        // before the session stops.
        manager.onAdResponse(new AdResponse());
        OblenoSDK.onStop();
        server.stop();
    }

    /** An ad whose tracking URLs are server/track?e=EVENT for every event. */
    private AdResponse ad(String action, String... params) throws Exception {
        AdResponse response = new AdResponse();
        String url = server.getUrl();
        // get is overridden to answer for any event, even one never put, so every event has
        // exactly one URL, for example /track?e=button2.
        response.eventTracker = new EventTracker(new HashMap<String, List<String>>() {
            @Override
            public List<String> get(Object event) {
                return List.of(url + "/track?e=" + event);
            }
        });
        response.interactiveAdInfo = new InteractiveAdInfo();
        // The action is what the ad as a whole does, for instance on dismiss; null means none.
        response.interactiveAdInfo.action = action != null ? new AdAction(new JSONObject(action)) : null;
        // media is always set; params are read as name, value pairs, so ("title", "{…}") sets the
        // title.
        response.interactiveAdInfo.parameters.values.put("media", "{\"type\":\"image/png\",\"URL\":\"" + url + "/pixel.png\"}");
        for (int i = 0; i < params.length; i += 2) {
            response.interactiveAdInfo.parameters.values.put(params[i], params[i + 1]);
        }
        return response;
    }

    /**
     * Keeps the catch-all tracker but removes the interactive info, for tests that start actions
     * directly.
     */
    private AdResponse plainAd() throws Exception {
        AdResponse response = ad(null);
        response.interactiveAdInfo = null;
        return response;
    }

    /**
     * Builds one button's JSON with white text and the given action id and params.
     */
    private static String button(String text, String actionId, String params) {
        return "{\"text\":\"" + text + "\",\"color\":\"#ffffff\",\"actionType\":{\"id\":\"" + actionId + "\",\"params\":" + params + "}}";
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, so timers fire
     * without real waiting.
     */
    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the dialog, which shows once its media has loaded from the server. */
    private Dialog awaitDialog() throws InterruptedException {
        // Polls 250 times, 20 ms apart, idling the main looper each round so work posted once the
        // media arrives can run.
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog showed");
    }

    /**
     * Counts exact log lines, so "displayed" does not also count "displayed&…".
     */
    private long pings(String event) {
        return server.getRequests().stream().filter(r -> r.equals("GET /track?e=" + event)).count();
    }

    /**
     * wait=true allows about 5 s; wait=false checks for about 200 ms, long enough to show that a
     * ping did not come.
     */
    private boolean pinged(String event, boolean wait) throws InterruptedException {
        for (int i = 0; i < (wait ? 250 : 10); i++) {
            if (pings(event) > 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Collects TextViews depth first in layout order; Button is a TextView, so buttons are
     * included.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Matches by prefix, so "Skip" finds a button that reads "Skip (3)".
     */
    private static TextView text(Dialog dialog, String prefix) {
        for (TextView view : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        throw new AssertionError("no text " + prefix);
    }

    /**
     * Robolectric returns the next started activity's intent and removes it, so each call sees a
     * new one, or null.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void completedAdShowsItsDialogAndStartsThePressedButtonsAction() throws Exception {
        OblenoSDK.onAdResponse(ad(null, "initialInactivityTimeInMillis", "2000",
                "title", "{\"text\":\"Win a trip\",\"color\":\"#ffffff\"}",
                "text", "{\"content\":\"To the sea\",\"color\":\"#ffffff\",\"alignment\":\"center\",\"size\":\"12\"}",
                "buttons", "[" + button("Later", "in-app-notification-dismiss", "{}") + ","
                        + button("Visit", "browse", "{\"url\":\"https://example.org/trip\"}") + "]"));
        // The dialog waits for the inactivity time of 2000 ms: at 1900 ms, even after a real 200
        // ms for the media, none shows.
        OblenoSDK.onPauseOrOnStopPlayingAd();
        idle(1900);
        Thread.sleep(200);
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());

        // These 100 ms reach the 2000 ms mark, and the dialog shows once its media has loaded.
        idle(100);
        Dialog dialog = awaitDialog();
        // The dialog is built on the current activity, wrapped in a ContextWrapper.
        assertEquals(activity.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        text(dialog, "Win a trip");
        text(dialog, "To the sea");
        assertTrue(text(dialog, "Later") instanceof Button);
        assertTrue(pinged("displayed", true));

        // Visit is the second button, so its press is pinged as button2, and its browse action is
        // pinged as presented.
        text(dialog, "Visit").performClick();
        assertTrue(pinged("button2", true));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/trip"), intent.getData());
        assertTrue(pinged("presented", true));
        // The dialog closes within a second of the action starting.
        idle(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adCompletedInTheBackgroundShowsItsDialogAtTheNextResume() throws Exception {
        manager.onAdResponse(ad(null, "title", "{\"text\":\"Win a trip\"}"));
        // The activity is stopped before the ad ends, so no dialog shows until it is resumed.
        activity.pause().stop();
        OblenoSDK.onPauseOrOnStopPlayingAd();
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        activity.restart().start().resume();
        text(awaitDialog(), "Win a trip");
    }

    @Test
    public void buttonsCountDownByPlayerPositionThenEnable() throws Exception {
        // a color that does not parse gives white
        manager.onAdResponse(ad(null, "buttons", "[" + button("Skip", "skip-ad", "{\"skipOffsetInMillis\":3500}").replace("#ffffff", "sea") + "]"));
        manager.onAdCompleted();
        Dialog dialog = awaitDialog();
        TextView skip = text(dialog, "Skip");
        // Traced: 3500 ms left shows (3), 2500 shows (2), 1500 shows (1); at 500 left the label is
        // plain and the button enabled.
        assertEquals("Skip (3)", skip.getText().toString());
        assertFalse(skip.isEnabled());
        idle(1000);
        assertEquals("Skip (2)", skip.getText().toString());
        idle(1000);
        assertEquals("Skip (1)", skip.getText().toString());
        assertFalse(skip.isEnabled());
        idle(1000);
        assertEquals("Skip", skip.getText().toString());
        assertTrue(skip.isEnabled());
        assertEquals(Color.WHITE, skip.getCurrentTextColor());
    }

    @Test
    public void adWithoutButtonsGetsDismissAndOpenLinkToItsCompanionsClickThrough() throws Exception {
        // No buttons are given, so the dialog supplies Dismiss and Open link, and Open link uses
        // the companion's click-through.
        AdResponse response = ad(null);
        String companion = "<Companion><StaticResource creativeType=\"image/png\">" + server.getUrl() + "/pixel.png</StaticResource>"
                + "<CompanionClickThrough>https://example.org/more</CompanionClickThrough></Companion>";
        response.companionAds = List.of(new CompanionAd(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(companion))).getDocumentElement()));
        manager.onAdResponse(response);
        manager.onAdCompleted();
        Dialog dialog = awaitDialog();
        assertTrue(text(dialog, "Dismiss") instanceof Button);
        text(dialog, "Open link").performClick();
        // Open link is the second button, hence button2.
        assertTrue(pinged("button2", true));
        assertEquals(Uri.parse("https://example.org/more"), nextStarted().getData());
    }

    @Test
    public void dismissWaitsForTheDismissButtonsOffset() throws Exception {
        // The ad's own action is browse; the dismiss button has a 5000 ms offset.
        manager.onAdResponse(ad("{\"id\":\"browse\",\"params\":{\"url\":\"https://example.org/ad\"}}",
                "buttons", "[" + button("Close", "in-app-notification-dismiss", "{\"skipOffsetInMillis\":5000}") + "]"));
        manager.onAdCompleted();
        Dialog dialog = awaitDialog();
        // Cancelling before the offset has passed is ignored: the dialog stays and no dismissed
        // ping arrives.
        dialog.cancel();
        idle(1000);
        assertTrue(dialog.isShowing());
        assertFalse(pinged("dismissed", false));

        idle(4000);
        // At 5000 ms the cancel takes effect, pings dismissed and starts the ad's browse action.
        dialog.cancel();
        assertTrue(pinged("dismissed", true));
        assertEquals(Uri.parse("https://example.org/ad"), nextStarted().getData());
    }

    @Test
    public void pressedButtonCompletesAfterExtendableTimeUnlessTheAdCanBeSkipped() throws Exception {
        String visit = button("Visit", "browse", "{\"url\":\"https://example.org/trip\"}");
        // With extendableTimeInMillis 4000, the pressed button's intent waits the full 4000 ms:
        // nothing at 3900, started at 4000.
        manager.onAdResponse(ad(null, "extendableTimeInMillis", "4000", "buttons", "[" + visit + "]"));
        manager.onAdCompleted();
        text(awaitDialog(), "Visit").performClick();
        idle(3900);
        assertNull(nextStarted());
        idle(100);
        assertNotNull(nextStarted());

        // When a skip-ad button is also present, the same press starts the intent at once.
        manager.onAdResponse(ad(null, "extendableTimeInMillis", "4000",
                "buttons", "[" + visit + "," + button("Skip", "skip-ad", "{}") + "]"));
        manager.onAdCompleted();
        text(awaitDialog(), "Visit").performClick();
        assertNotNull(nextStarted());
    }

    @Test
    public void actionsWithoutTheirRequiredParametersFail() throws Exception {
        manager.onAdResponse(plainAd());
        // Calendar without endTime, permission without list and browse without url each ping
        // failed, and no intent starts.
        new CalendarAction(new AdAction(new JSONObject("{\"id\":\"calendar\",\"params\":{\"title\":\"Trip\",\"beginTime\":\"1\"}}"))).start(activity.get());
        new PermissionAction(new AdAction(new JSONObject("{\"id\":\"permission\",\"params\":{}}"))).start(activity.get());
        new BrowseAction(new AdAction(new JSONObject("{\"id\":\"browse\"}"))).start(activity.get());
        for (int i = 0; i < 250 && pings("failed") < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, pings("failed"));
        assertNull(nextStarted());

        // and so do those that no app on the device can handle
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new CalendarAction(new AdAction(new JSONObject("{\"id\":\"calendar\",\"params\":{\"title\":\"Trip\",\"beginTime\":\"1\",\"endTime\":\"2\"}}"))).start(activity.get());
        new BrowseAction(new AdAction(new JSONObject("{\"id\":\"browse\",\"params\":{\"url\":\"https://example.org/trip\"}}"))).start(activity.get());
        for (int i = 0; i < 250 && pings("failed") < 5; i++) {
            Thread.sleep(20);
        }
        // Five failures in all and no presented ping.
        assertEquals(5, pings("failed"));
        assertEquals(0, pings("presented"));
    }

    @Test
    public void permissionOutcomeIsReportedPerPermissionAtTheNextResume() throws Exception {
        manager.onAdResponse(plainAd());
        new PermissionAction(new AdAction(new JSONObject(
                "{\"id\":\"permission\",\"params\":{\"list\":[\"camera\",\"location\",\"ACCESS_COARSE_LOCATION\"]}}"))).start(activity.get());
        // Of the three names, only location and ACCESS_COARSE_LOCATION are requested, as
        // ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION; camera is not requested.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Thread.sleep(250);
        // The outcome is read at the next resume, and each permission is pinged under the name
        // given in the list, then completed.
        activity.pause().resume();
        assertTrue(pinged("granted&aw_0_awz.permission=location", true));
        assertTrue(pinged("denied&aw_0_awz.permission=ACCESS_COARSE_LOCATION", true));
        assertTrue(pinged("completed", true));
    }
}
