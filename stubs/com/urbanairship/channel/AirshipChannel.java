// Stand-in for Airship's AirshipChannel: keeps the registered channel listeners.
package com.urbanairship.channel;

import java.util.ArrayList;
import java.util.List;

public class AirshipChannel {
    private final List<AirshipChannelListener> channelListeners = new ArrayList<>();

    public void addChannelListener(AirshipChannelListener listener) {
        channelListeners.add(listener);
    }

    public List<AirshipChannelListener> getChannelListeners() {
        return channelListeners;
    }
}
