package com.obmevan.share.utils.time;

/**
 * Time helpers.
 */
public final class Time {
    private Time() {}

    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and is kept on the
     * thread's interrupt flag.
     */
    public static void safeSleep(long $millis) {
        try {
            Thread.sleep($millis);
        } catch(InterruptedException $ex) {
            Thread.currentThread().interrupt();
        }
    }
}
