// Stand-in for React Native's ReactActivity: the Activity that hosts the JavaScript screens.
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {

    /** Name of the JavaScript component this activity renders. */
    protected abstract String getMainComponentName();
}
