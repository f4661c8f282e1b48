/*
 * Companion view used inside the interactive ad dialog: all constructors end in the base
 * constructor with a null second argument. Loading media drops any earlier request before passing
 * the URL, resource type and MIME type to the base view. The base setup runs only through
 * runDefaultSetup, and clearing is turned off.
 */
package com.obleno.sdk.interactiveAds.companion.dialog;

import android.content.Context;

import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.adinfo.model.creative.companion.CompanionAd;

public final class CompanionAdView extends OblenoCompanionView {

    public CompanionAdView(Context context) {
        this(context, (byte) 0);
    }

    private CompanionAdView(Context context, byte cc) {
        this(context, '\0');
    }

    @Override
    public final void prepare() {
        super.prepare();
    }

    public final void loadMedia(String url, CompanionAd.ResourceType format, String mimeType) {
        clearRequest();
        loadCreative(url, null, format, mimeType);
    }

    public final void runDefaultSetup() { super.setup(); }

    // Left empty: the default setup only runs through runDefaultSetup().
    @Override
    public final void setup() {
    }

    /**
     * Empty override, so calling clear() on this view does nothing.
     */
    @Override
    public final void clear() {
    }

    private CompanionAdView(Context context, char cc) { super(context, null, 0); }
}
