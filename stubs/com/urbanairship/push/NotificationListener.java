// Stand-in for Airship's NotificationListener: told when a push notification is posted or opened.
package com.urbanairship.push;

import android.os.Bundle;

public interface NotificationListener {

    void onNotificationPosted(Bundle message);

    void onNotificationOpened(Bundle message);
}
