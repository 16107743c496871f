/*
 * Filters key events as an accessibility service. Each KeyEvent is copied into a
 * SteeringKeyPolicy.Event and the policy decides with the current enabled state; its output events
 * go out as media key events through AudioManager, and its consumed flag decides whether the
 * original is swallowed. When the service unbinds or is destroyed, policy.cancel supplies events
 * for presses still pending. SteeringKeyDiagnostics records the state, each observed event, each
 * sent one and each failed dispatch.
 */
package io.privovio.app.input

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import io.privovio.app.AppState
import io.privovio.app.DriveSettings

/**
 * Accessibility key filter that runs steering-wheel track keys through [SteeringKeyPolicy] and
 * sends the rewritten presses on as media keys while the option is on and USB projection runs.
 */
class SteeringKeyService : AccessibilityService() {
    private val policy = SteeringKeyPolicy()
    private val settings by lazy { DriveSettings(this) }
    /**
     * Used only in the diagnostics report; cleared on unbind.
     */
    private var connected = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
        // Called for the diagnostics report it writes; its result is not needed here.
        filterEnabled()
    }

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val input = SteeringKeyPolicy.Event(
            action = event.action,
            keyCode = event.keyCode,
            deviceId = event.deviceId,
            downTime = event.downTime,
            eventTime = event.eventTime,
            repeatCount = event.repeatCount,
            metaState = event.metaState,
            scanCode = event.scanCode,
            flags = event.flags,
            source = event.source,
        )
        // enabled is read again on every event, so turning the option off or losing projection
        // takes effect on the next key.
        val result = policy.handle(input, enabled = filterEnabled())
        SteeringKeyDiagnostics.observed(input, result)
        send(result.output)
        // True swallows the original event.
        return result.consumed
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent): Boolean {
        // Cleared before release, so its report shows the service disconnected.
        connected = false
        release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    /** A swapped press still held when the filter goes away would otherwise never get its UP. */
    private fun release() {
        // Called only for the report; the cancel below runs whether the filter is on or not.
        filterEnabled()
        // Uses uptime milliseconds, the clock that KeyEvent times use.
        send(policy.cancel(SystemClock.uptimeMillis()))
    }

    /** The option counts only while USB projection runs, read as the diagnostics report reads it. */
    private fun filterEnabled(): Boolean {
        val option = settings.reverseSteeringTracks
        val connection = AppState.connection
        // All three must hold: for example, after a video stop clears videoRequested, the filter
        // turns off even though USB is still open.
        val projection = connection.usbOpen && connection.protocolReady && connection.videoRequested
        SteeringKeyDiagnostics.state(
            serviceConnected = connected,
            enabled = option,
            projection = projection,
            screenInteractive = getSystemService(PowerManager::class.java)?.isInteractive,
            sessionId = connection.sessionId,
        )
        return option && projection
    }

    private fun send(events: List<SteeringKeyPolicy.Event>) {
        for (event in events) {
            try {
                // A RuntimeException from one dispatch is recorded, and the remaining events still
                // go out.
                getSystemService(AudioManager::class.java)!!.dispatchMediaKeyEvent(
                    KeyEvent(
                        event.downTime,
                        event.eventTime,
                        event.action,
                        event.keyCode,
                        event.repeatCount,
                        event.metaState,
                        event.deviceId,
                        event.scanCode,
                        event.flags,
                        event.source,
                    ),
                )
                SteeringKeyDiagnostics.sent(event)
            } catch (error: RuntimeException) {
                SteeringKeyDiagnostics.failed(error)
            }
        }
    }

    companion object {
        /** Whether the user has switched this service on in the system's accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val self = ComponentName(context, SteeringKeyService::class.java)
            // A missing setting means the service is not enabled.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting lists flattened component names separated by ':'; a malformed entry
            // unflattens to null and matches nothing.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }
    }
}
