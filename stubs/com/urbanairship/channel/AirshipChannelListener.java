// Stand-in for Airship's AirshipChannelListener: told when the device's channel is created or updated.
package com.urbanairship.channel;

public interface AirshipChannelListener {

    void onChannelCreated(String channelId);

    void onChannelUpdated(String channelId);
}
