package io.privovio.app.connection

/** Tracks how long in-flight frame consumers have been running. */
class FrameDeliveryMonitor(private val clock: () -> Long = System::nanoTime) {
    private class Operation(val startedAt: Long)
    /**
     * Insertion order keeps the oldest running consumer first.
     */
    private val active = LinkedHashSet<Operation>()
    private var lastObservedAt = clock()

    fun deliver(consumer: () -> Unit) {
        measure(consumer)
    }

    fun <T> measure(consumer: () -> T): T {
        // Only registration and removal hold the lock; the consumer itself runs unlocked.
        val operation = synchronized(this) { Operation(clock()).also(active::add) }
        try {
            return consumer()
        } finally {
            synchronized(this) { active.remove(operation) }
        }
    }

    /**
     * Age of the oldest running consumer in ms, e.g. started 2.5 s ago gives 2500; null when idle.
     */
    @Synchronized
    fun ageMs(): Long? = active.firstOrNull()?.let {
        ((clock() - it.startedAt).coerceAtLeast(0L)) / 1_000_000L
    }

    @Synchronized
    fun overdue(): Boolean {
        val now = clock()
        val previousGapNs = now - lastObservedAt
        lastObservedAt = now
        // A long gap since the previous sample means the whole process was paused,
        // not that the consumer stopped.
        if (previousGapNs > 5_000_000_000L) return false
        // Overdue once the oldest consumer has run at least 10 s, and only when the previous call
        // was within 5 s.
        return now - (active.firstOrNull()?.startedAt ?: return false) >=
            10_000_000_000L
    }
}
