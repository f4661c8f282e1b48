/*
 * A single Robolectric test stands in for the React Native host. It sets up MainActivity, builds a
 * ReactApplicationContext whose device events are printed, and collects the native modules and
 * view managers of every package the application lists. It then runs the script line by line.
 * After start-up and after each line it runs the main looper, plays any WebView loads and prints
 * the activities the app started, so the output reads as a transcript of SERVER, CALL, EVENT, TAP,
 * RESOLVE, REJECT, START and ERROR lines. The module and view-manager lists, the handled-page set
 * and the context are fields shared by the helpers and are filled in run before any line is read.
 */
package com.elvoria.gruvr.v11;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import localserver.LocalAdServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric and plays the React Native host: calls the app's native module
 * and view manager as the JavaScript would, one line of the script named by -Dscript at a time,
 * against a local ad server over the folder named by -Dfolder. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    /**
     * Holds WebViews whose load was already played, compared by identity. Views are never removed,
     * so a later load in the same view is not played again.
     */
    private final Set<WebView> loadedPages = Collections.newSetFromMap(new IdentityHashMap<>());
    private ReactApplicationContext reactContext;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String serverUrl;

    @BeforeClass
    public static void logToStdout() {
        // Set before the test runs so Robolectric's log output lands in stdout beside the
        // transcript.
        System.setProperty("robolectric.logging", "stdout");
    }

    @Test
    public void run() throws Exception {
        // Without -Dfolder and -Dscript, the run uses samples/preroll and
        // samples/preroll/calls.txt.
        LocalAdServer server = new LocalAdServer(new File(System.getProperty("folder", "samples/preroll")));
        server.setLog(line -> System.out.println("SERVER " + line));
        serverUrl = server.start().getUrl();
        System.out.println("SERVER started at " + serverUrl);
        try {
            // setup() takes the activity through create, start and resume and makes it visible, so
            // the first pause line acts on a resumed activity.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
            reactContext = new ReactApplicationContext(application);
            // Every event the app emits is printed as EVENT, its name and its data.
            reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                    (name, data) -> System.out.println("EVENT " + name + " " + data));
            // Set before the packages make their modules, so a module that reads the current
            // activity at creation finds it.
            reactContext.setCurrentActivity(activity);
            for (ReactPackage reactPackage : application.getPackages()) {
                modules.addAll(reactPackage.createNativeModules(reactContext));
                viewManagers.addAll(reactPackage.createViewManagers(reactContext));
            }
            // Settles start-up work and reports activities launched at start before the first
            // script line runs.
            idle();
            printStartedActivities();
            File script = new File(System.getProperty("script", "samples/preroll/calls.txt"));
            for (String line : Files.readAllLines(script.toPath())) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped. A line "  tap Skip ad " trims
                // and splits into tap, Skip and ad.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    System.out.println("CALL " + line);
                    runLine(line.split("\\s+"));
                    idle();
                    printStartedActivities();
                }
            }
        } finally {
            server.stop();
        }
    }

    private void runLine(String[] words) throws Exception {
        // The first word picks the action and the rest are its arguments, with every $SERVER
        // replaced by the server's URL.
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replace("$SERVER", serverUrl);
        }
        switch (words[0]) {
            case "wait":
                // wait and create read args[0], so either one written with no argument throws and
                // ends the run.
                waitFor(Long.parseLong(args[0]));
                break;
            case "create":
                create(args[0]);
                break;
            case "tap":
                // tap joins its arguments back with single spaces, so "tap Skip ad" looks for the
                // text "Skip ad".
                tap(String.join(" ", args));
                break;
            case "pause":
                // pause stops the activity, and resume restarts and resumes it, so the two are
                // meant to alternate.
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "grant":
                shadowOf(activity.getApplication()).grantPermissions(args);
                break;
            default:
                // Any other first word is taken as the name of a @ReactMethod.
                call(words[0], args);
        }
    }

    private void call(String name, String[] args) throws Exception {
        for (NativeModule module : modules) {
            // getMethods lists public methods, inherited ones included. The first annotated method
            // with that name is invoked and the search stops, so overloads are not told apart.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                    invoke(module, method, args);
                    return;
                }
            }
        }
        System.out.println("ERROR no @ReactMethod " + name);
    }

    private void invoke(NativeModule module, Method method, String[] args) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        // A trailing Promise is supplied by the harness, not the script: for a method (String,
        // Promise) the script gives one argument.
        boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
        int strings = promised ? types.length - 1 : types.length;
        if (args.length != strings) {
            System.out.println("ERROR " + method.getName() + " takes " + strings + " arguments, got " + args.length);
            return;
        }
        // copyOf pads the array with null up to the parameter count, and the promise then fills
        // that last slot. Script arguments always go in as strings, so a non-String parameter
        // makes invoke throw IllegalArgumentException, which is not caught here.
        Object[] values = Arrays.copyOf(args, types.length, Object[].class);
        if (promised) {
            values[strings] = new PrintingPromise(method.getName());
        }
        try {
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            System.out.println("ERROR " + method.getName() + " threw " + e.getCause());
        }
    }

    private void create(String name) {
        for (ViewManager viewManager : viewManagers) {
            if (viewManager.getName().equals(name)) {
                // Each create makes a new view with its own themed context. It is added on top of
                // the activity's content, full width and as tall as it needs.
                View view = viewManager.createView(new ThemedReactContext(reactContext, activity));
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return;
            }
        }
        System.out.println("ERROR no view manager " + name);
    }

    /** Clicks the shown view with that text or, when none has it, the shown view of that class. */
    private void tap(String text) {
        // Windows are searched from the last one added to the first.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Text is tried across all windows before class names are, so a text match in a lower
        // window beats a class match in a higher one.
        for (boolean byClass : new boolean[] {false, true}) {
            for (int i = windows.size() - 1; i >= 0; i--) {
                View view = find(windows.get(i), text, byClass);
                if (view != null) {
                    System.out.println("TAP " + text);
                    view.performClick();
                    return;
                }
            }
        }
        System.out.println("ERROR no shown view with text or class " + text);
    }

    private static View find(View view, String text, boolean byClass) {
        // isShown also needs every ancestor visible and the view attached, so a hidden view's
        // whole subtree is skipped.
        if (!view.isShown()) {
            return null;
        }
        // By class the simple name must match, e.g. Button for android.widget.Button. By text the
        // whole text must be equal. Parents are checked before children, depth first, and the
        // first match wins.
        if (byClass ? view.getClass().getSimpleName().equals(text)
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, byClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the activities that the app started since the last line, as Robolectric recorded them. */
    private void printStartedActivities() {
        // getNextStartedActivity takes each recorded intent off the queue, so every start is
        // printed once.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            Bundle extras = intent.getExtras();
            TreeMap<String, Object> values = new TreeMap<>();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // TreeMap prints the extras sorted by key. Object arrays are printed by their
                    // content rather than their identity.
                    values.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
            }
            System.out.println("START " + intent.getAction() + " " + intent.getData() + " " + values);
        }
    }

    /** Runs the main looper for {@code millis}, sleeping in small steps so background threads run too. */
    private void waitFor(long millis) throws Exception {
        // Works in steps of 50 ms, so wait 120 runs 50, 50 and 20. Each step sleeps that long in
        // real time and advances the looper's clock by the same amount, then plays page loads, so
        // a page loaded mid-wait gets its callbacks.
        for (long step = 50, left = millis; left > 0; left -= step) {
            Thread.sleep(Math.min(step, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, left)));
            loadPages();
        }
        idle();
    }

    private void idle() throws Exception {
        // Idles on both sides of loadPages: the first run lets posted loads reach the WebViews,
        // the second runs what the page callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
        loadPages();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the web engine that Robolectric's WebView lacks: a page given as data is done at once,
     * a page given by URL is fetched from the server and then reported done, or failed with its
     * HTTP status, to the view's clients.
     */
    private void loadPages() throws Exception {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // found starts empty for each window.
            for (WebView page : webViews(window, new ArrayList<>())) {
                String url = shadowOf(page).getLastLoadedUrl();
                // A view with neither a URL nor data loaded is skipped for now. add both tests and
                // marks the view, so each one is played once.
                if ((url == null && shadowOf(page).getLastLoadData() == null) || !loadedPages.add(page)) {
                    continue;
                }
                // A data load makes no request: it keeps status 200 and is reported finished with
                // a null URL.
                int status = 200;
                if (url != null) {
                    shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
                    // A real request whose status alone is read. Any status but 200, e.g. 404,
                    // goes to onReceivedError as "HTTP 404", and an I/O failure throws and ends
                    // the run.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    status = connection.getResponseCode();
                    connection.disconnect();
                }
                if (status == 200) {
                    // Reports full progress before onPageFinished, in the order a finished load
                    // would.
                    shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
                    shadowOf(page).getWebViewClient().onPageFinished(page, url);
                } else {
                    shadowOf(page).getWebViewClient().onReceivedError(page, status, "HTTP " + status, url);
                }
            }
        }
    }

    /**
     * Collects WebViews depth first into found without looking inside a WebView's own children.
     */
    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Prints how a native method answered. */
    private static final class PrintingPromise implements Promise {
        private final String method;

        PrintingPromise(String method) {
            this.method = method;
        }

        @Override
        public void resolve(Object value) {
            System.out.println("RESOLVE " + method + " " + value);
        }

        @Override
        public void reject(String code, Throwable error) {
            // A null code is left out: reject(null, e) prints REJECT, the method name and e.
            System.out.println("REJECT " + method + " " + (code == null ? "" : code + " ") + error);
        }
    }
}
