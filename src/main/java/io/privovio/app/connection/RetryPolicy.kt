/*
 * Hands out growing reconnect delays until they run out; reset restarts the sequence.
 */
package io.privovio.app.connection

/** Bounded reconnect backoff. */
internal class RetryPolicy {
    private var attempts = 0

    fun reset() {
        attempts = 0
    }

    /**
     * Six calls return 2,000, 4,000, 8,000, 15,000, 30,000 and 30,000. The seventh call returns
     * null and does not advance the counter.
     */
    fun nextDelay(): Long? = delays.getOrNull(attempts)?.also { attempts++ }

    companion object {
        private val delays = longArrayOf(2_000, 4_000, 8_000, 15_000, 30_000, 30_000)
    }
}
