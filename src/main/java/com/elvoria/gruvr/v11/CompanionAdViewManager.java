/*
 * Exposes a native companion ad view to React Native under the name CompanionAdView. Each time JS
 * mounts one, createViewInstance builds a centred LinearLayout holding an Obleno companion view
 * that fills it. It also forwards the view's will-load, display, failure and out-of-context
 * callbacks to JS as device events of the same names. Every event goes through the shared
 * sendEvent helper on that view's ThemedReactContext.
 */
package com.elvoria.gruvr.v11;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.obleno.sdk.companionView.OblenoCompanionListener;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class CompanionAdViewManager extends SimpleViewManager<LinearLayout> {

    public static final String REACT_CLASS = "CompanionAdView";

    private final static String TAG = "ObleNo Test";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Emits creating_companion_view with an empty map before any view is built, so JS gets it even
     * if construction later throws.
     */
    @Override
    protected LinearLayout createViewInstance(ThemedReactContext reactContext) {
        // Companion layout
        sendEvent(reactContext, "creating_companion_view", Arguments.createMap());
        LinearLayout linearLayout = new LinearLayout(reactContext);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // FILL layout gravity asks a parent that honours it to stretch the wrapper, while
        // setGravity(CENTER) centres the companion view inside it.
        layoutParams.gravity = Gravity.FILL;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);
        // companion view
        OblenoCompanionView companionView = new OblenoCompanionView(reactContext);

        // MATCH_PARENT in both directions lets the companion view take the wrapper's whole area.
        LinearLayout.LayoutParams companionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        companionView.setLayoutParams(companionLayoutParams);
        // This is where you are going to register companion view listener
        companionView.setCompanionListener(new OblenoCompanionListener() {
            @Override
            public void onCompanionViewWillLoadAd(OblenoCompanionView companionView) {
                WritableMap params = Arguments.createMap();
                sendEvent(reactContext, "onCompanionViewWillLoadAd", params);
            }
            @Override
            public void onCompanionViewDidDisplayAd(OblenoCompanionView companionView) {
                WritableMap params = Arguments.createMap();
                // The display event's only payload is the view's toString, under the key OBLENO;
                // the will-load and out-of-context events send empty maps.
                params.putString("OBLENO", companionView.toString());
                sendEvent(reactContext, "onCompanionViewDidDisplayAd", params);
            }
            @Override
            public void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String error, String failingUrl) {
                WritableMap params = Arguments.createMap();
                // JS receives the error text as stringOne and the failing URL as stringTwo, so its
                // handler must read those generic keys.
                params.putString("stringOne", error);
                params.putString("stringTwo", failingUrl);
                sendEvent(reactContext, "onCompanionViewDidFailToDisplay", params);
            }
            @Override
            public void onCompanionViewOutOfContext(OblenoCompanionView companionView) {
                WritableMap params = Arguments.createMap();
                sendEvent(reactContext, "onCompanionViewOutOfContext", params);
            }
        });
        linearLayout.addView(companionView);
        return linearLayout;
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JS listeners subscribe by the exact event name and
     * get no reply back to native code.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
