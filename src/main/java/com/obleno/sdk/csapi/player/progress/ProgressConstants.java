package com.obleno.sdk.csapi.player.progress;

/**
 * Playback progress of the current ad, read when choosing which non-linear creative comes next.
 */
public final class ProgressConstants {
    /**
     * Volatile, so a write on one thread is seen by readers on another.
     */
    public static volatile int currentProgress;

    private ProgressConstants() {
    }
}
