// Stand-in for Airship's PushListener: told of each push message received.
package com.urbanairship.push;

import android.os.Bundle;

public interface PushListener {

    void onPushReceived(Bundle message, boolean notificationPosted);
}
