/*
 * Holds back a new video producer until every retired owner reports released, then waits out the
 * largest cooldown requested among them. Callers retire the old owner and then poll state. Each
 * poll drops released owners and reports TIMED_OUT once any unreleased owner passes its deadline.
 * It reports READY only when no owners remain and the cooldown has passed.
 */
package io.privovio.app.connection

/** Gates the next video producer behind complete release of the previous one. */
class VideoSourceReleaseBarrier(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val releaseTimeoutMs: Long = 15_000L,
) {
    enum class State { READY, WAITING, TIMED_OUT }
    private data class Retired(val source: VideoResourceOwner, val deadline: Long, var cooldownMs: Long)

    private val retired = ArrayList<Retired>()
    private var readyAt = 0L
    private var pendingCooldownMs = 0L

    @Synchronized
    fun retire(source: VideoResourceOwner, cooldownMs: Long = 0L) {
        require(cooldownMs >= 0L)
        // Retiring the same instance again keeps its first deadline and raises its cooldown to the
        // larger value.
        val index = retired.indexOfFirst { it.source === source }
        if (index >= 0) {
            val current = retired[index]
            retired[index] = current.copy(cooldownMs = maxOf(current.cooldownMs, cooldownMs))
        } else {
            retired.add(Retired(source, clock() + releaseTimeoutMs, cooldownMs))
        }
    }

    @Synchronized fun state(): State {
        val now = clock()
        val iterator = retired.iterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            // A source whose release check fails counts as not yet released.
            if (runCatching { current.source.isReleased }.getOrDefault(false)) {
                pendingCooldownMs = maxOf(pendingCooldownMs, current.cooldownMs)
                iterator.remove()
            }
        }
        if (retired.any { now >= it.deadline }) return State.TIMED_OUT
        // The cooldown begins only after every retired source is released.
        if (retired.isEmpty() && pendingCooldownMs > 0L) {
            // With a cooldown of 500 and the last release seen at 1,000, readyAt becomes 1,500, so
            // state stays WAITING until then.
            readyAt = maxOf(readyAt, now + pendingCooldownMs)
            pendingCooldownMs = 0L
        }
        return if (retired.isEmpty() && now >= readyAt) State.READY else State.WAITING
    }
}
