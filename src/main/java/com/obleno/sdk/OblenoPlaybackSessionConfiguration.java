package com.obleno.sdk;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

/**
 * The playback session that the app reported through OblenoSDK.onPlay.
 */
public class OblenoPlaybackSessionConfiguration {
    /**
     * OblenoSDK.onPlay passes its single shared player here.
     */
    public final OblenoSimpleMediaPlayer player;

    public OblenoPlaybackSessionConfiguration(OblenoSimpleMediaPlayer player) {
        this.player = player;
    }
}
