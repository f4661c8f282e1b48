// Stand-in for Airship's AirshipChannel: keeps and logs the registered channel listeners.
package com.urbanairship.channel;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are stored and logged but never called here.
 */
public class AirshipChannel {
    private final List<AirshipChannelListener> channelListeners = new ArrayList<>();

    public void addChannelListener(AirshipChannelListener listener) {
        channelListeners.add(listener);
        Log.i("Airship", "channel listener added: " + listener.getClass().getName());
    }

    public List<AirshipChannelListener> getChannelListeners() {
        return channelListeners;
    }
}
