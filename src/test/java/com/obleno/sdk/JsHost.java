package com.obleno.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvoria.gruvr.v11.MainActivity;
import com.elvoria.gruvr.v11.OblenoHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import localserver.LocalAdServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The React Native host's part for SDK tests: the local ad server over a test-data folder, the
 * started MainActivity, a React context whose JS events are recorded, and OblenoHelper on it.
 */
final class JsHost {
    final LocalAdServer server;
    /**
     * setup() takes the activity through resume.
     */
    final ActivityController<MainActivity> activityController = Robolectric.buildActivity(MainActivity.class).setup();
    final ReactApplicationContext reactContext = new ReactApplicationContext(activityController.get().getApplication());
    /**
     * The list is concurrent because events can be added off the test thread while the test reads
     * them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Field initialisers run in order, so reactContext exists before the helper takes it.
     */
    final OblenoHelper helper = new OblenoHelper(reactContext);

    JsHost(String folder) {
        server = new LocalAdServer(new File("src/test/resources/" + folder)).start();
        // The server's own log lines are discarded.
        server.setLog(line -> { });
        // Every event sent through the device event emitter is recorded as "name data".
        reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(name + " " + data));
        // Code that asks the React context for its activity gets the started MainActivity.
        reactContext.setCurrentActivity(activityController.get());
    }

    JsHost initialized() {
        // The local server's URL is passed as the SDK's server, so SDK requests reach it.
        helper.initializeOblenoSDK(server.getUrl(), "install-1", "player-1", "zone-1", "companion-zone", "fallback-zone", promise());
        return this;
    }

    /** A promise that records "resolve VALUE" or "reject ERROR" as an event. */
    Promise promise() {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                events.add("resolve " + value);
            }

            @Override
            public void reject(String code, Throwable error) {
                events.add("reject " + error);
            }
        };
    }

    /** Runs the main looper, giving background requests time, until the condition holds (5 s at most). */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms limit the wait to about 5 s. A condition that stays false does not
        // fail here, and the caller's asserts decide.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever the last background step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean hasEvent(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    boolean hasRequest(String prefix) {
        return server.getRequests().stream().anyMatch(r -> r.startsWith(prefix));
    }
}
