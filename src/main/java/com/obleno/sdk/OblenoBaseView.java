package com.obleno.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that shows SDK content; once set up, the SDK loads ad-break companions into it.
 */
public abstract class OblenoBaseView extends FrameLayout {

    public OblenoBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Held only weakly, so the app must keep the view; each call registers it once more.
     */
    public void setup() {
        OblenoSDK.registerView(this);
    }

    /**
     * Makes the view ready to be seen once its content is in place.
     */
    public void prepare() {
        setVisibility(VISIBLE);
        requestLayout();
    }
}
