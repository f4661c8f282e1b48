/*
 * Bridges the Obleno audio-ad SDK to JavaScript as the native module OblenoHelper.
 * initializeOblenoSDK stores the zone that later preroll requests read and configures the
 * companion zones. requestOblenoPrerollAd then fetches an ad and keeps the response for
 * oblenoOnClickAd. Results return either through the calling method's promise or as device events
 * (OblenoEvent, adStarted, adEnded, obleNoListenerId) emitted on the application context.
 * Playback, metadata and URL-decorating calls pass straight through to the SDK.
 */
package com.elvoria.gruvr.v11;

import android.util.Log;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.debug.LoggingBehavior;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class OblenoHelper extends ReactContextBaseJavaModule {
  /**
   * Held so that the ad handlers and listener created here can still emit events after their
   * calling method has returned.
   */
  private ReactApplicationContext mApplicationContext;
  private final static String TAG = "ObleNo Test";
  private OblenoAdEvent.AdEventListener mAdEventListener;
  /**
   * Set from the zone argument of initializeOblenoSDK, not its zoneId argument, and null until
   * that method runs.
   */
  private String _zoneId;
  private String _oblenoServer;
  /**
   * The latest ad response, replaced on each successful response and null until the first one
   * arrives; oblenoOnClickAd reports a click against it.
   */
  private AdResponse _adResponse;

  public OblenoHelper(ReactApplicationContext reactContext) {
    super(reactContext);
    mApplicationContext = reactContext;
  }

  @ReactMethod
  public void onPlay(String url){
    OblenoSDK.onPlay(url);
  }

  @ReactMethod
  public void onStop() {
    OblenoSDK.onStop();
  }

  // Obleno Native event handlers
  @ReactMethod
  public void decorateURL(String urlString, Promise promise){
    try {
      String decoratedURL = OblenoSDK.decorateURL(urlString) ;
      promise.resolve(decoratedURL);
    } catch (Exception error) {
      promise.reject(null, error);
    }
  }

  @ReactMethod
  public void oblenoOnClickAd(){
    OblenoSDK.onClickAd(_adResponse);
  }

  @ReactMethod
  public void oblenoPrerollComplete(){
    // Reports the end of preroll playback through the SDK's pause-or-stop call.
    OblenoSDK.onPauseOrOnStopPlayingAd();
  }

  @ReactMethod
  public void requestOblenoPrerollAd(){
    // Each request builds fresh parameters from the stored zone, and the result arrives later
    // through the handler below, not as a return value.
    AdRequestParameters adparameters = new AdRequestParameters();
    adparameters.zoneId = _zoneId;
    // Request timeout in milliseconds (30 seconds).
    adparameters.timeout = 30000;
    Log.d("loading up an ad! Is SDK initialized?: ", " : " + OblenoSDK.isInitialized());
    Log.d("adswiz server url (request ad)", " : " + OblenoSDK.getOblenoServer());
    Log.d("loading up an ad for zone Id ", " : " + _zoneId);
    // ----- Fetching an Ad ----
    AdRequestHandlerInterface adResponseHandler = new AdRequestHandlerInterface() {
      @Override
      public void onResponseReady(AdResponse adResponse) {
        // This is where you get the url to the actual asset (ad) - Important !
        _adResponse = adResponse;
        // Only the first media file is used. If the list is null or empty, or that file has no
        // source, no event is emitted at all, so JS hears nothing for that response.
        MediaFile mediaFile = adResponse.mediaFiles != null && !adResponse.mediaFiles.isEmpty()
            ? adResponse.mediaFiles.get(0) : null;
        String clickThru = adResponse.clickThru;
        int duration = adResponse.duration;
        if (mediaFile != null && mediaFile.source != null) {
          Log.d("Ad Sucess! Here's the url: " + mediaFile.source, "And here's the clickthru: " + clickThru);
          // The PLAY event gives JS the media URL, click-through URL and duration, tagged with key
          // adUrl, on the OblenoEvent name it shares with ERROR.
          WritableMap params = Arguments.createMap();
          params.putString("clickThroughUrl", clickThru);
          params.putString("mediaUrl", mediaFile.source);
          params.putString("key", "adUrl");
          params.putInt("duration", duration);
          params.putString("action", "PLAY");
          mApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OblenoEvent", params);
        }
      }
      @Override
      public void onResponseError(OblenoSDKError error) {
        // This is for your error handling.
        Log.e("GET AD FAIL", "onResponseError " + error.toString());
        // Errors use the same OblenoEvent name; JS tells them apart by action ERROR, and they
        // carry the error's text.
        WritableMap params = Arguments.createMap();
        params.putString("error", error.toString());
        params.putString("action", "ERROR");
        mApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("OblenoEvent", params);
      }
    };

    // Failures thrown by requestAd are logged and reach JS as an ERROR event.
    try {
      // Obleno Get Ad - returns available ad
      OblenoSDK.getAdsLoader().requestAd(adparameters, adResponseHandler);
    } catch (IllegalArgumentException e) {
      Log.d("TAG", "IllegalArgumentException");
      // Each catch wraps the exception in an OblenoSDKError with the same message, so the branches
      // differ only in what they log.
      adResponseHandler.onResponseError(new OblenoSDKError("Ad request failed", e));
      // did you provide the proper AdRequestParameters argument?
    } catch (SecurityException e) {
      Log.d("TAG", "SecurityException");
      adResponseHandler.onResponseError(new OblenoSDKError("Ad request failed", e));
      // Make sure ACCESS_WIFI_STATE and INTERNET is in your manifest
    } catch (Exception e) {
      // All other cases
      Log.d("TAG", "other exception");
      e.printStackTrace();
      adResponseHandler.onResponseError(new OblenoSDKError("Ad request failed", e));
    }
  }

  @ReactMethod
  public void initializeOblenoSDK(String serverUrl, String installationId, String playerInfo, String zone, String zoneId, String fallbackZoneId, Promise promise){
    // Adds error, informational and network-request logging to the SDK each time this method is
    // called.
    OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);
    OblenoSDK.addLoggingBehavior(LoggingBehavior.INFORMATIONAL);
    OblenoSDK.addLoggingBehavior(LoggingBehavior.NETWORK_REQUESTS);

    // The zone argument becomes the preroll zone, while zoneId and fallbackZoneId go only into the
    // companion view parameters below.
    _zoneId = zone;
    _oblenoServer = serverUrl;
    // Setup the Obleno server object that you want to connect to.
    OblenoSDKConfig config = new OblenoSDKConfig();
    OblenoSDKServer server = OblenoSDKServer.createHTTPServer(serverUrl);

    Log.d("server info", " : " + serverUrl);
    Log.d("installation info", " : " + installationId);
    Log.d("player info", " : " + playerInfo);
    Log.d("zone info", " : " + zone);

    // Initialize SDK
    try {
      // SDK init and companion setup share one try, so an exception from either skips the resolve
      // and rejects the promise with a null code.
      OblenoSDK.init(getCurrentActivity().getApplication(), installationId, playerInfo, server, config);
      CompanionViewRequestParameters options = new CompanionViewRequestParameters();
      options.zoneId = zoneId;
      options.fallbackZoneId = fallbackZoneId;
      options.alwaysDisplayAds = true;

      OblenoSDK.setCompanionViewRequestParameters(options);

      // Resolves with the string "true", not a boolean.
      promise.resolve("true");
    }
    catch (Exception error) {
      Log.d("INIT ERROR", " : " + error.toString());
      promise.reject(null, error);
    }
  }

  @Override
  public String getName() {
    return "OblenoHelper";
  }

  @ReactMethod
  public void playerMetadata(String audioId, String trackName, Promise promise) {
    try {
      // Report the metadata item to ObleNo
      MetadataItem metadataItem = OblenoSDK.onMetadata(new MetadataItem(audioId, trackName));
      WritableMap map = Arguments.createMap();
      map.putString(metadataItem.key, metadataItem.value);
      promise.resolve(map);
    } catch(Exception error) {
      promise.reject(null, error);
    }
  }

  @ReactMethod
  public void subscribeAdEventListener(Promise promise){
    try {
      WritableMap listenerIdParams = Arguments.createMap();
      // The listener ID is emitted as obleNoListenerId before the listener is set, and it is sent
      // again with each forwarded adStarted event.
      listenerIdParams.putString("listenerId", OblenoSDK.getListenerID());
      sendEvent(mApplicationContext, "obleNoListenerId", listenerIdParams);
      Log.d("ObleNo Test", "listid" + OblenoSDK.getListenerID());

      // Register our AdEventListener
      mAdEventListener = new OblenoAdEvent.AdEventListener() {
        @Override
        public void onAdEvent(OblenoAdEvent event) {
          Log.d("ObleNo Test", "onAdEvent fired!");
          // Here we check on AD_BREAK_STARTED event
          if (event.getType() == OblenoAdEvent.AdEventType.AD_BREAK_STARTED) {
            // AD_BREAK_STARTED is forwarded only when the ad data has an ObleNo context; others
            // are ignored.
            if(event.getAdData().getOblenoContext() != null){
              WritableMap params = Arguments.createMap();
              params.putString("oblenoAdEvent", event.getAdData().toString());
              params.putString("listenerId", OblenoSDK.getListenerID());

              sendEvent(mApplicationContext, "adStarted", params);
            }
          }
          else if(event.getType() == OblenoAdEvent.AdEventType.AD_BREAK_ENDED){
            // adEnded carries an empty map and has no ObleNo-context check, unlike adStarted.
            WritableMap params = Arguments.createMap();
            sendEvent(mApplicationContext, "adEnded", params);
          }
        }
      };
      OblenoSDK.setAdEventListener(mAdEventListener);

      Log.d(TAG, "onAdEvent SUCCUSS!");

      WritableMap params = Arguments.createMap();
      // The resolved map's key is a fixed label and its value is the listener's toString.
      params.putString("SUCESSFULLY ADDED LISTENER", mAdEventListener.toString());
      promise.resolve(params);
    }
    catch (Exception error) {
      Log.d("onAdEvent ERROR!", error.toString());
      promise.reject(null, error);
    }
  }

  /**
   * Same emitter path as in the view manager, called here with the application context held in
   * mApplicationContext.
   */
  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         WritableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }
}
