package com.obleno.sdk.player;

import android.os.SystemClock;

/**
 * The SDK's record of the app's stream playback: the position runs while the app reports the
 * stream as playing (OblenoSDK.onPlay) and stands still after OblenoSDK.onStop.
 */
public class OblenoSimpleMediaPlayer {

    private long playedMillis;
    private long playingSince = -1;

    public synchronized void play() {
        // A second play() while playing keeps the first start time.
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public synchronized void stop() {
        // Banks the running time first; stop() while already stopped leaves the position
        // unchanged.
        playedMillis = getCurrentPosition();
        playingSince = -1;
    }

    public synchronized long getCurrentPosition() {
        return playedMillis + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
    }
}
