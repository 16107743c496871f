/*
 * Turns one observation of connected A2DP device addresses into a single comparison against the
 * configured address. The first decision, from either observed or stop, marks the policy finished,
 * and every later call returns null.
 */
package io.privovio.app.connection

import io.privovio.protocol.QdLinkV2Session

class CarBluetoothProbePolicy(private val address: String) {
    data class Decision(
        val comparison: QdLinkV2Session.BluetoothComparison,
        val reason: String,
    )

    var finished = false
        private set

    fun observed(profile: Int, addresses: List<String?>): Decision? {
        if (finished) return null
        if (profile != A2DP) return stop("unexpected_profile")
        val expected = BluetoothProbePolicy.normalizeAddress(address) ?: return stop("invalid_address")
        val connected =
            addresses.map { candidate -> candidate?.let(BluetoothProbePolicy::normalizeAddress) ?: return stop("invalid_connected_address") }
        return finish(
            when {
                expected in connected -> QdLinkV2Session.BluetoothComparison.MATCHED
                connected.isEmpty() -> QdLinkV2Session.BluetoothComparison.EMPTY
                else -> QdLinkV2Session.BluetoothComparison.OTHER_DEVICE
            },
            "a2dp_connected_count=${connected.size}",
        )
    }

    fun stop(reason: String): Decision? =
        finish(QdLinkV2Session.BluetoothComparison.UNAVAILABLE, reason)

    private fun finish(
        comparison: QdLinkV2Session.BluetoothComparison,
        reason: String,
    ): Decision? {
        if (finished) return null
        finished = true
        return Decision(comparison, reason)
    }

    companion object {
        const val A2DP = 2
    }
}
