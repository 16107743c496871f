/*
 * Allows a deadline check only when the time since the previous poll is non-negative and at most
 * maxGapNanos, which defaults to five seconds.
 */
package io.privovio.app.connection

class WatchdogPollContinuity(initialNanos: Long, private val maxGapNanos: Long = 5_000_000_000L) {
    private var lastPoll = initialNanos
    var lastGapNanos = 0L
        private set

    fun allowDeadlineCheck(nowNanos: Long): Boolean {
        lastGapNanos = nowNanos - lastPoll
        lastPoll = nowNanos
        return lastGapNanos in 0L..maxGapNanos
    }
}
