package io.privovio.app.connection

/**
 * Reports once when video progress has kept advancing for a stable period.
 * Progress is supplied by the caller; time is monotonic.
 */
internal class StableVideoWindow(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private var progress = 0L
    private var since: Long? = null
    private var lastAt: Long? = null
    private var credited = false

    @Synchronized fun observe(value: Long, videoReady: Boolean): Boolean {
        val now = clock()
        // A regression, video not ready, or a gap over 5 s between advances restarts the window
        // and allows another report.
        if (!videoReady || value < progress || (lastAt?.let { now - it > STALL_RESET_MS } == true)) {
            since = null
            lastAt = null
            credited = false
        }
        val advanced = value > progress
        progress = value
        if (!videoReady || !advanced) return false
        since = since ?: now
        lastAt = now
        // True once per window, after 60 s of advancing: since=1000 and now=61000 returns true.
        if (!credited && now - since!! >= STABLE_AFTER_MS) {
            credited = true
            return true
        }
        return false
    }

    private companion object {
        const val STABLE_AFTER_MS = 60_000L
        const val STALL_RESET_MS = 5_000L
    }
}
