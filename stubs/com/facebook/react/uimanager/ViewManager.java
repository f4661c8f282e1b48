// Stand-in for React Native's ViewManager: makes the native views that JavaScript places by name.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The host calls this to make a view. */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
