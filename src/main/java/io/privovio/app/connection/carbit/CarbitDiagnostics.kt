/*
 * Keeps the last 100 CarbitLink events and the latest recovery summary in memory, all guarded by
 * one lock, and renders them through report().
 */
package io.privovio.app.connection.carbit

import android.os.SystemClock

/** Bounded diagnostics for the experimental CarbitLink backend. */
object CarbitDiagnostics {
    private val events = ArrayDeque<String>()
    private var recoveryOrigin: Long? = null
    private var initialCause: String? = null
    private var recoveryResult: String? = null

    @Synchronized fun event(message: String) {
        // Each entry is prefixed with elapsedRealtime and cut to 260 characters.
        events.addLast("${SystemClock.elapsedRealtime()} ${message.take(260)}")
        while (events.size > 100) events.removeFirst()
    }

    /**
     * A call whose origin equals its session starts a recovery and clears the result. A later call
     * with the same origin overwrites the result. For example, (5,5,"drop") then (5,7,"ok") gives
     * initial=drop, subsequent=session=7 ok.
     */
    @Synchronized fun recordRecovery(origin: Long, session: Long, reason: String) {
        if (origin == session) {
            recoveryOrigin = origin
            initialCause = reason.take(180)
            recoveryResult = null
        } else if (origin == recoveryOrigin) {
            recoveryResult = "session=$session ${reason.take(180)}"
        }
    }

    @Synchronized fun report(): String = buildString {
        appendLine("\n=== CarbitLink USB (experimental) ===")
        recoveryOrigin?.let { origin ->
            appendLine(
                "lastRecovery origin=$origin; initial=$initialCause; " +
                    "subsequent=${recoveryResult ?: "none"}",
            )
        }
        events.forEach(::appendLine)
    }
}
