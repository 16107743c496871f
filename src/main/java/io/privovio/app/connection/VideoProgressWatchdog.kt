package io.privovio.app.connection

/** Decode watchdog: reports a stall only while input has progressed within the last
 * five seconds and pending input has seen no output progress for fifteen seconds. */
class VideoProgressWatchdog(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var input = 0L
    private var output = 0L
    private var pendingSince: Long? = null
    private var inputAt: Long? = null

    @Synchronized
    fun reset() {
        input = 0L
        output = 0L
        pendingSince = null
        inputAt = null
    }

    @Synchronized
    fun stalled(upstream: Long, downstream: Long): Boolean {
        val now = clock()
        if (upstream < input || downstream != output) pendingSince = null
        if (upstream != input) {
            // The first input, or input after more than five seconds idle, starts a new window.
            inputAt?.let { if (now - it > 5_000L) pendingSince = null } ?: run { pendingSince = null }
            inputAt = now
            if (downstream == output && pendingSince == null) pendingSince = now
        }
        input = upstream
        output = downstream
        return inputAt?.let { now - it <= 5_000L } == true &&
            pendingSince?.let { now - it >= 15_000L } == true
    }
}
