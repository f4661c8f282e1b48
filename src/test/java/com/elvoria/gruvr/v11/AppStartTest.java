/*
 * Robolectric checks of what the app sets up as it starts: MainActivity's splash, the lines logged
 * under the QuantcastClient tag between start and stop, the Airship push and channel listeners,
 * the lifetime of the location listener, and intent replacement. The activity tests each build
 * their own MainActivity through an ActivityController and step it through its lifecycle. The log
 * checks read Robolectric's ShadowLog, so they count only lines logged under the given tag.
 */
package com.elvoria.gruvr.v11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns only the message text of each entry under the tag, in logging order, so tests can
     * compare whole lists.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void bootSplashIsShownOnCreate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the splash to be the first child of the content frame, and its first child to be
        // a TextView that shows the app name.
        ViewGroup splash = (ViewGroup) content.getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), ((TextView) splash.getChildAt(0)).getText().toString());
    }

    @Test
    public void quantcastSessionRunsFromStartToStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // Exactly one entry after start means create and start log nothing else under this tag, so
        // the stop line must be the second entry.
        assertEquals(List.of("session started labels=[RadioMobile-42]"), logs("QuantcastClient"));
        controller.stop();
        assertEquals("session ended labels=[RadioMobile-42]", logs("QuantcastClient").get(1));
    }

    @Test
    public void notificationsAreEnabledOnTheFirstRunOnly() {
        PushManager pushManager = UAirship.shared().getPushManager();
        // Depends on the autopilot having already run at application start and turned
        // notifications on; running onAirshipReady again after they were turned off must leave
        // them off.
        assertTrue(pushManager.getUserNotificationsEnabled());
        pushManager.setUserNotificationsEnabled(false);
        new AirshipAutopilot().onAirshipReady(UAirship.shared());
        assertFalse(pushManager.getUserNotificationsEnabled());
    }

    @Test
    public void airshipListenersAreRegisteredAtApplicationStart() {
        PushManager pushManager = UAirship.shared().getPushManager();
        // The notification listener, cast to AirshipListener, is expected to fill every other role
        // too; each list holding exactly that one instance means it was registered once, not
        // twice.
        AirshipListener listener = (AirshipListener) pushManager.getNotificationListener();
        assertEquals(List.of(listener), pushManager.getPushListeners());
        assertEquals(List.of(listener), pushManager.getPushTokenListeners());
        assertEquals(List.of(listener), UAirship.shared().getChannel().getChannelListeners());
    }

    @Test
    public void locationListenerIsRegisteredWhileStarted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        UAirship.shared().getLocationManager().onLocationUpdate(new Location("test"));
        assertEquals(1, logs("Location").size());
        controller.stop();
        // After stop the listener is expected to be removed, so this update adds no line and the
        // count stays at 1.
        UAirship.shared().getLocationManager().onLocationUpdate(new Location("test"));
        assertEquals(1, logs("Location").size());
    }

    @Test
    public void newIntentReplacesTheIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(intent);
        // assertSame checks identity: getIntent must return the very Intent passed to newIntent,
        // not a copy.
        assertSame(intent, controller.get().getIntent());
    }
}
