/*
 * Paces frame sends: isDue says whether a frame may go now, sent moves the deadline by one
 * interval, and reset clears it.
 */
package io.privovio.carbit;

final class FramePacer {
    private boolean scheduled;
    private long next;

    boolean isDue(long nowNanos) {
        return !scheduled || nowNanos >= next;
    }

    void sent(long nowNanos, int fps) {
        if (fps < 1 || fps > 60) {
            throw new IllegalArgumentException("Invalid frame rate");
        }
        long interval = 1_000_000_000L / fps;
        // At 30 fps the interval is 33,333,333 ns; deadlines advance from the previous one without
        // drift, but restart from now when more than four intervals late.
        if (!scheduled || nowNanos - next > interval * 4L) {
            next = nowNanos + interval;
        } else {
            next += interval;
        }
        scheduled = true;
    }

    void reset() {
        scheduled = false;
        next = 0L;
    }
}
