/*
 * Hosts the React Native root component ElvoRia and shows the boot splash layout on creation. It
 * ties Quantcast measurement and an Airship location listener to the activity's started lifetime:
 * both begin in onStart and end in onStop, so each start has a matching stop.
 */
package com.elvoria.gruvr.v11;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.quantcast.measurement.service.QuantcastClient;
import com.urbanairship.UAirship;
import com.urbanairship.location.LocationListener;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {

    /**
     * Only logs each location update; it is registered in onStart and removed in onStop.
     */
    LocationListener listener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.i("Location", "New user location " + location);
        }
    };

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls return the newest one
        // rather than the launch intent.
        setIntent(intent);
        intent.getAction();
        intent.getData();
    }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "ElvoRia";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RNBootSplash.initLayout(R.layout.bootsplash, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    String[] tagArray = new String[1];
    // The single Quantcast label is RadioMobile- followed by the stationID string resource.
    tagArray[0] = "RadioMobile-" + getResources().getString(R.string.stationID);
    QuantcastClient.activityStart(this, "YOUR_QUANTCAST_API_KEY", null, tagArray);
    UAirship.shared().getLocationManager().addLocationListener(listener);
  }

  @Override
  public void onStop() {
    super.onStop();
    QuantcastClient.activityStop();
    UAirship.shared().getLocationManager().removeLocationListener(listener);
  }
}
