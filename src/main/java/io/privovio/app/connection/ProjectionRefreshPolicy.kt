package io.privovio.app.connection

/**
 * Throttles projection redraws and telemetry snapshots.
 */
internal class ProjectionRefreshPolicy {
    private var requestedAtMs: Long? = null
    private var snapshotAtMs: Long? = null

    /** Returns whether a draw is due now, recording the request time when it is. */
    fun needsRedraw(nowMs: Long, lastDrawAtMs: Long): Boolean {
        val anchor = requestedAtMs ?: lastDrawAtMs
        // Draw at once if nothing was ever drawn or requested. Otherwise spacing runs from the
        // later of the last draw and the last request. For example, a request at 1000, a draw at
        // 800 and now 1400 gives 400 ms, which is not due.
        val due = (requestedAtMs == null && lastDrawAtMs == 0L) ||
            nowMs - maxOf(lastDrawAtMs, anchor) >= REDRAW_INTERVAL_MS
        if (due) requestedAtMs = nowMs
        return due
    }

    /**
     * Whether to take a new snapshot. `force` always takes one; otherwise the
     * snapshot cadence is tracked separately from the redraw throttle.
     */
    fun needsSnapshot(nowMs: Long, force: Boolean = false): Boolean {
        val last = snapshotAtMs
        // The first call is always due.
        val due = force || last == null || nowMs - last >= SNAPSHOT_INTERVAL_MS
        if (due) snapshotAtMs = nowMs
        return due
    }

    internal companion object {
        /** Minimum spacing between two projection paints. */
        const val REDRAW_INTERVAL_MS = 500L

        /** Minimum spacing between snapshots. */
        const val SNAPSHOT_INTERVAL_MS = 1000L
    }
}
