package net.sydalor.sdk;

/**
 * Runs the SDK's blocking work off the main thread.
 */
final class AdvertisingIdClient {

    private AdvertisingIdClient() { }

    /** Runs the task on a new background thread. */
    static void runInBackground(Runnable task) {
        // Each call starts its own thread, named with the SDK's log tag.
        new Thread(task, NativoConstants.NATIVO_SDK).start();
    }
}
