// Stand-in for RNBootSplash: shows the boot splash layout over the activity's content.
package com.zoontek.rnbootsplash;

import android.app.Activity;
import android.view.ViewGroup;

public final class RNBootSplash {

    public static void initLayout(int layoutResId, Activity activity) {
        activity.addContentView(activity.getLayoutInflater().inflate(layoutResId, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
