/*
 * Collects bounded, thread-safe diagnostics about the steering media-key filter and renders them
 * as a plain-text report. Callers push the latest filter state through state(), record each
 * handled key with observed(), each re-dispatched event with sent() and each dispatch exception
 * with failed(). These methods share one lock with isConnected and with the report-building step.
 * report() compares live settings, read through the context given to initialize(), with the last
 * pushed state, then lists the counters and up to 24 recent event lines.
 */
package io.privovio.app.input

import android.content.Context
import android.os.PowerManager
import io.privovio.app.AppState
import io.privovio.app.DriveSettings
import kotlin.collections.ArrayDeque

/** Bounded live diagnostics for the steering media-key filter. */
object SteeringKeyDiagnostics {
    /**
     * These fields hold the last values passed to state(). The counters below only ever increase,
     * because nothing here resets them.
     */
    private var connected = false
    private var optedIn = false
    private var usbActive = false
    private var interactive: Boolean? = null
    private var session = 0L
    private var seen = 0L
    private var swapped = 0L
    private var dispatched = 0L
    private var errors = 0L
    /**
     * Recent log lines, oldest first. append caps them at 24, and they are read and written only
     * while holding this object's lock.
     */
    private val events = ArrayDeque<String>()
    /**
     * Volatile because report() reads it without the lock. Until initialize runs it is null, so
     * the live setting fields in the report print null.
     */
    @Volatile private var appContext: Context? = null

    fun initialize(context: Context) {
        // Keeps only the application context, so this singleton does not hold on to a short-lived
        // component.
        appContext = context.applicationContext
    }

    @Synchronized internal fun state(
        serviceConnected: Boolean,
        enabled: Boolean,
        projection: Boolean,
        screenInteractive: Boolean?,
        sessionId: Long,
    ) {
        connected = serviceConnected
        optedIn = enabled
        usbActive = projection
        interactive = screenInteractive
        session = sessionId
    }

    @Synchronized internal fun observed(
        event: SteeringKeyPolicy.Event,
        result: SteeringKeyPolicy.Result,
    ) {
        seen += 1
        // Only a DOWN that starts a new remapped press counts here. UPs, held repeats and ignored
        // keys raise only seen.
        if (result.started) swapped += 1
        append(
            "t=${event.eventTime} code=${event.keyCode} action=${event.action} " +
                "device=${event.deviceId} scan=${event.scanCode} source=${event.source} " +
                "flags=${event.flags} repeat=${event.repeatCount} interactive=$interactive " +
                "session=$session consumed=${result.consumed} remappedPress=${result.started}",
        )
    }

    @Synchronized internal fun sent(event: SteeringKeyPolicy.Event) {
        dispatched += 1
        append(
            "TX t=${event.eventTime} code=${event.keyCode} action=${event.action} " +
                "canceled=${(event.flags and SteeringKeyPolicy.CANCELED) != 0}",
        )
    }

    @Synchronized internal fun failed(error: RuntimeException) {
        errors += 1
        append("dispatch error=${error.javaClass.simpleName}")
    }

    /**
     * This method takes no lock of its own, so callers must hold it. After 30 appends, only the
     * last 24 lines remain.
     */
    private fun append(value: String) {
        events.addLast(value)
        while (events.size > 24) events.removeFirst()
    }

    val isConnected: Boolean
        @Synchronized get() = connected

    fun report(): String {
        // Live values are gathered before the lock is taken, so slow system calls never block the
        // synchronized recorders. Any exception becomes null in the text.
        val context = appContext
        val media = context?.let { runCatching { DriveSettings(it).reverseSteeringTracks }.getOrNull() }
        val service = context?.let { runCatching { SteeringKeyService.isEnabled(it) }.getOrNull() }
        val screenOn = context?.let {
            runCatching { it.getSystemService(PowerManager::class.java)!!.isInteractive }.getOrNull()
        }
        val connection = AppState.connection
        return synchronized(this) {
            buildString {
                appendLine(
                    "Steering media-key filter: serviceConnected=$connected; " +
                        "serviceEnabled=$service; option=$media; " +
                        "USBprojection=${connection.usbOpen && connection.protocolReady && connection.videoRequested}",
                )
                appendLine("interactive=$screenOn; USBsession=${connection.sessionId}")
                appendLine(
                    "lastFilterState: option=$optedIn; USBprojection=$usbActive; " +
                        "interactive=$interactive; session=$session",
                )
                appendLine("observed=$seen; remappedPresses=$swapped; dispatched=$dispatched; errors=$errors")
                appendLine(
                    "Scope: accessibility input events only; " +
                        "Bluetooth AVRCP/system-policy events may bypass this filter.",
                )
                for (event in events) appendLine(event)
            }
        }
    }
}
