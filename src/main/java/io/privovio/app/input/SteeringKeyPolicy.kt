package io.privovio.app.input

import android.view.KeyEvent

/**
 * Swaps media next/previous keys while enabled, tracking presses per device so
 * every rewritten DOWN receives a matching UP.
 */
class SteeringKeyPolicy {
    data class Event(
        val action: Int,
        val keyCode: Int,
        val deviceId: Int,
        val downTime: Long,
        val eventTime: Long,
        val repeatCount: Int = 0,
        val metaState: Int = 0,
        val scanCode: Int = 0,
        // Preserve Android input reliability/origin bits on the rewritten event.
        val flags: Int = 0,
        val source: Int = 0,
    )

    data class Result(
        val consumed: Boolean,
        val output: List<Event> = emptyList(),
        /** Whether this event started a new swapped press and should be reported. */
        val started: Boolean = false,
    )

    private data class Press(
        val down: Event,
        var released: Boolean = false,
    )

    private data class DeviceKey(val deviceId: Int, val keyCode: Int)

    /**
     * Insertion order lets eviction drop the oldest released press first. Released entries stay
     * until their physical UP arrives, so that UP can be swallowed.
     */
    private val presses = LinkedHashMap<DeviceKey, Press>()

    /** Rewrites accepted NEXT/PREVIOUS presses into the opposite key. */
    fun handle(event: Event, enabled: Boolean): Result {
        /**
         * Other keys, and actions outside DOWN..UP, pass through unconsumed.
         */
        if (!isTrackKey(event.keyCode) || event.action !in DOWN..UP) return Result(false)
        val output = mutableListOf<Event>()
        if (!enabled) {
            // Cancel before every option-off branch so a toggle while the finger
            // remains down cannot strand a steering/navigation key.
            output += cancel(event.eventTime)
        }
        val deviceKey = DeviceKey(event.deviceId, event.keyCode)
        val active = presses[deviceKey]

        if (event.action == KeyEvent.ACTION_UP) {
            // An UP with no tracked DOWN of the same downTime was never rewritten, so it passes
            // through untouched.
            if (active?.down?.downTime != event.downTime) return Result(false, output)
            presses.remove(deviceKey)
            // A press released by cancel already got its synthetic UP, and emitting another would
            // duplicate it.
            if (!active.released) {
                output += event.copy(keyCode = reverse(event.keyCode), repeatCount = 0)
            }
            return Result(true, output)
        }

        // DOWN. Ignore Android's held repeats.
        if (active?.down?.downTime == event.downTime) return Result(true, output)
        /**
         * A repeat with no tracked press started before tracking began, so it is left alone.
         */
        if (event.repeatCount != 0) return Result(false, output)
        if (active != null) {
            if (!active.released) output += release(active.down, event.eventTime)
            presses.remove(deviceKey)
        }
        if (!enabled) return Result(false, output)
        /**
         * Only released presses may be evicted. If all 16 are still held, the new press passes
         * through unswapped rather than losing a pending UP.
         */
        if (presses.size >= MAX_PRESSES) {
            presses.entries.firstOrNull { it.value.released }?.key?.let(presses::remove)
        }
        if (presses.size >= MAX_PRESSES) return Result(false, output)
        presses[deviceKey] = Press(event)
        output += event.copy(keyCode = reverse(event.keyCode))
        return Result(true, output, started = true)
    }

    /**
     * Entries are marked released, not removed, so the later physical UP is consumed instead of
     * reaching the system unmatched.
     */
    fun cancel(now: Long): List<Event> = presses.values
        .filterNot(Press::released)
        .map {
            it.released = true
            release(it.down, now)
        }

    companion object {
        const val UP = KeyEvent.ACTION_UP
        const val DOWN = KeyEvent.ACTION_DOWN
        const val NEXT = KeyEvent.KEYCODE_MEDIA_NEXT
        const val PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS

        const val CANCELED = KeyEvent.FLAG_CANCELED

        private const val MAX_PRESSES = 16

        fun isTrackKey(keyCode: Int) = keyCode == NEXT || keyCode == PREVIOUS

        private fun reverse(keyCode: Int) = if (keyCode == NEXT) PREVIOUS else NEXT
    }

    private fun release(down: Event, now: Long) = down.copy(
        action = UP,
        keyCode = reverse(down.keyCode),
        eventTime = maxOf(now, down.eventTime),
        repeatCount = 0,
        flags = down.flags or CANCELED,
    )
}
