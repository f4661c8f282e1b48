/*
 * Callback contract through which an ad controller reports dismissal, ad events, errors, button
 * taps by index string, actions with the ad's parameters, and named data events.
 */
package com.obleno.sdk.interactiveAds.events;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdParameters;

import java.util.Map;

public interface AdControllerListener {
    void onDismissed(AdController adController);

    void onEvent(AdController adController, OblenoAdEvent.AdEventType event);

    void onError(AdController adController, Error err);

    void onButton(AdController adController, String index);

    void onAction(AdController adController, String event, AdParameters parameters);

    void onData(AdController adController, String event, Map<String, String> data);
}
