/*
 * Decides one probe outcome from per-profile observations and stop reasons, with the first
 * decision winning. Both profiles start pending and take one observation each; a connected
 * observation confirms at once, and once neither is pending the result is not_confirmed. stop()
 * ends early, and every Decision's reason carries both profile states as they stood when it ended.
 */
package io.privovio.app.connection

import android.bluetooth.BluetoothProfile
import java.util.Locale

// Single-winner state machine for the audio-transport probe.
internal class BluetoothProbePolicy {
    data class Decision(
        val connected: Boolean,
        val reason: String,
    )

    /**
     * Insertion-ordered and keyed by profile; an unknown profile id is never pending, so its
     * observations return null.
     */
    private val states = linkedMapOf(
        A2DP to "pending",
        HEADSET to "pending",
    )
    var finished = false
        private set

    /**
     * Example: A2DP disconnected returns null while HEADSET is pending; HEADSET disconnected then
     * yields Decision(false, "not_confirmed;a2dp=disconnected;hfp=disconnected").
     */
    fun observed(profile: Int, state: String): Decision? {
        if (finished || states[profile] != "pending") return null
        // Throws IllegalArgumentException for any state outside OBSERVATIONS, keeping the reason
        // to a fixed vocabulary.
        require(state in OBSERVATIONS)
        states[profile] = state
        if (state == "connected") return finish("confirmed", true)
        if (states.values.none { it == "pending" }) {
            return finish("not_confirmed", false)
        }
        return null
    }

    fun stop(reason: String): Decision? {
        // After a decision this returns null; a timeout with nothing observed yields
        // "timeout;a2dp=pending;hfp=pending".
        require(reason in STOP_REASONS)
        return finish(reason, false)
    }

    private fun finish(reason: String, connected: Boolean): Decision? {
        if (finished) return null
        finished = true
        return Decision(
            connected,
            "$reason;a2dp=${states[A2DP]};hfp=${states[HEADSET]}",
        )
    }

    companion object {
        /**
         * Passed straight to getProfileProxy, so they must equal the platform's
         * BluetoothProfile.A2DP and HEADSET ids.
         */
        const val A2DP = 2
        const val HEADSET = 1

        /**
         * Matches upper-case hex only, which is why normalizeAddress upper-cases before matching.
         */
        private val ADDRESS = Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")
        private val OBSERVATIONS = setOf(
            "connected",
            "disconnected",
            "connecting",
            "disconnecting",
            "unavailable",
            "permission_denied",
            "query_error",
            "service_lost",
            "unknown",
        )
        private val STOP_REASONS = setOf(
            "timeout",
            "closed",
            "permission_denied",
            "adapter_unavailable",
            "bluetooth_off",
            "query_error",
        )

        // Trims and upper-cases the address; null unless it is a colon-separated MAC.
        fun normalizeAddress(value: String): String? {
            val normalized = value.trim().uppercase(Locale.ROOT)
            // Example: " 0a:1b:2c:3d:4e:5f " becomes "0A:1B:2C:3D:4E:5F", while a dash-separated
            // form gives null.
            return normalized.takeIf(ADDRESS::matches)
        }

        // True only for a connected state on the requested device.
        fun connectedTo(requested: String, observed: String, state: Int): Boolean =
            state == BluetoothProfile.STATE_CONNECTED &&
                normalizeAddress(requested)?.let { it == normalizeAddress(observed) } == true

        // Unrecognised states are reported as unknown.
        fun stateName(state: Int) = when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
            BluetoothProfile.STATE_CONNECTING -> "connecting"
            BluetoothProfile.STATE_CONNECTED -> "connected"
            BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
            else -> "unknown"
        }
    }
}
