package com.obleno.sdk.companionView;

/**
 * Callbacks of a companion view; every one is optional.
 */
public interface OblenoCompanionListener {

    /**
     * All methods have empty defaults, so an implementation overrides only what it needs.
     */
    default void onCompanionViewWillLoadAd(OblenoCompanionView companionView) {
    }

    default void onCompanionViewDidDisplayAd(OblenoCompanionView companionView) {
    }

    default void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String error, String failingUrl) {
    }

    default void onCompanionViewOutOfContext(OblenoCompanionView companionView) {
    }

    /**
     * Returning true takes over the click: the view then opens nothing itself.
     */
    default boolean shouldOverrideCompanionClickThroughUrl(OblenoCompanionView companionView, String url) {
        // The default lets the view handle the click.
        return false;
    }
}
