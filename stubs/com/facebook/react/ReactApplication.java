// Stand-in for React Native's ReactApplication: the Application that lists the app's packages.
package com.facebook.react;

import java.util.List;

public interface ReactApplication {

    /**
     * React Native's ReactApplication has no getPackages(); there the packages come through
     * getReactNativeHost().
     */
    List<ReactPackage> getPackages();
}
