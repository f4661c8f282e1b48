package net.sydalor.sdk;

import android.os.CountDownTimer;

/**
 * A countdown that can be paused and resumed. To pause it, cancel {@link #countDownTimer} and set
 * {@link #paused}; {@link #resume()} then counts down the time that was left at the last tick.
 */
public abstract class AdTimer {
    /** True once the countdown has been stopped before its end. */
    public boolean paused;
    /** The countdown running now; null before the first {@link #resume()}. */
    public CountDownTimer countDownTimer;

    private final long interval;
    private long millisLeft;

    /**
     * @param millisInFuture the time to count down, in ms
     * @param interval how often the time left is noted, in ms: a pause loses at most this much
     */
    public AdTimer(long millisInFuture, long interval) {
        this.millisLeft = millisInFuture;
        this.interval = interval;
    }

    /** Called on the main thread when the whole time has run down. */
    public abstract void onFinish();

    /** Starts the countdown, or continues it with the time that was left; does nothing while it runs. */
    public void resume() {
        // A second resume() while the countdown runs would start a second CountDownTimer. Only a
        // timer that is new or paused goes on.
        if (countDownTimer != null && !paused) {
            return;
        }
        paused = false;
        // Continues from the time noted at the last tick. For example, 30000 ms with a 1000 ms
        // interval, paused 900 ms after a tick, counts those 900 ms again.
        countDownTimer = new CountDownTimer(millisLeft, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisLeft = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // With the time zeroed, a resume() after a pause set at the end finishes at once
                // instead of replaying the last tick's remainder.
                millisLeft = 0;
                AdTimer.this.onFinish();
            }
        }.start();
    }
}
