/*
 * Keeps the most recent screen broadcast and the most recent power summary, each stamped with an
 * elapsed-time reading, and renders them as one POWER_STATE line on request. Callers feed
 * screenEvent and sampled as things happen, and snapshot reads all three fields under the same
 * lock, so a report never mixes parts of two updates.
 */
package io.privovio.app.connection

internal class ConnectionPowerState {
    private data class Event(val action: String, val elapsedMs: Long)
    private data class Sample(val summary: String, val elapsedMs: Long)

    private var lastEvent: Event? = null
    private var lastScreenOff: Event? = null
    private var sample: Sample? = null

    @Synchronized
    fun screenEvent(action: String, elapsedMs: Long): Boolean {
        // Actions outside SCREEN_ACTIONS are dropped and reported as false, and neither stored
        // event changes.
        if (action !in SCREEN_ACTIONS) return false
        val event = Event(action, elapsedMs)
        lastEvent = event
        // A later SCREEN_ON or USER_PRESENT replaces lastEvent but not lastScreenOff, so the last
        // screen-off time survives the wake-up.
        if (action == ACTION_SCREEN_OFF) lastScreenOff = event
        return true
    }

    @Synchronized
    fun sampled(summary: String, elapsedMs: Long) {
        // Escaping CR and LF turns each into two characters and can lengthen the text, so it is
        // bounded both before and after, and the summary stays on one report line.
        sample = Sample(
            summary
                .connectionBoundedUtf8(MAX_TEXT_BYTES)
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .connectionBoundedUtf8(MAX_TEXT_BYTES),
            elapsedMs
        )
    }

    @Synchronized
    fun snapshot(nowElapsedMs: Long): String {
        // Milliseconds since the given reading; "unknown" if the reading lies in the future.
        fun age(elapsedMs: Long?): String =
            elapsedMs?.let { captured -> if (nowElapsedMs >= captured) {
                (nowElapsedMs - captured).toString()
            } else AGE_UNKNOWN } ?: "unavailable"

        // A field that was never set shows as unavailable; with now at 5000 and a screen-off at
        // 3200, lastScreenOffAgeMs reads 1800.
        val current = sample
        val event = lastEvent
        val screenOff = lastScreenOff
        return buildString {
            append("POWER_STATE cached=true")
            append("; capturedElapsedMs=").append(nowElapsedMs)
            append("; lastScreenAction=").append(event?.action ?: "unavailable")
            append("; lastScreenActionElapsedMs=").append(event?.elapsedMs ?: "unavailable")
            append("; lastScreenActionAgeMs=").append(age(event?.elapsedMs))
            append("; lastScreenOffElapsedMs=").append(screenOff?.elapsedMs ?: "unavailable")
            append("; lastScreenOffAgeMs=").append(age(screenOff?.elapsedMs))
            append("; sampleElapsedMs=").append(current?.elapsedMs ?: "unavailable")
            append("; sampleAgeMs=").append(age(current?.elapsedMs))
            append("; sample={").append(current?.summary ?: "not sampled").append('}')
        }
    }

    private companion object {
        const val MAX_TEXT_BYTES = 1024
        const val ACTION_SCREEN_OFF = "SCREEN_OFF"
        const val AGE_UNKNOWN = "unknown"
        val SCREEN_ACTIONS = setOf(ACTION_SCREEN_OFF, "SCREEN_ON", "USER_PRESENT")
    }
}
