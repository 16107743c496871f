/*
 * Decides whether two accessory values are the same device by comparing a caller-supplied
 * descriptor and then a serial. A serial read that throws SecurityException counts as unknown, not
 * as a mismatch; same() needs a definite match, while detached() treats unknown as possibly the
 * tracked device.
 */
package io.privovio.app.connection

class AccessoryMatcher<T>(
    private val descriptor: (T) -> Descriptor,
    private val serial: (T) -> String?,
) {
    data class Descriptor(
        val manufacturer: String?,
        val model: String?,
        val description: String?,
        val version: String?,
        val uri: String?,
    )

    private enum class Match {
        SAME,
        DIFFERENT,
        UNAVAILABLE,
    }

    /**
     * Keeps a readable null serial, Serial(null), distinct from an unreadable one (null); two
     * readable null serials compare as SAME.
     */
    private data class Serial(val value: String?)

    fun same(
        first: T?,
        second: T?,
    ): Boolean = compare(first, second) == Match.SAME

    fun detached(
        detached: T?,
        tracked: T?,
        attachedAndPermitted: (T) -> Boolean,
    ): Boolean = tracked != null &&
        compare(detached, tracked) != Match.DIFFERENT &&
        !attachedAndPermitted(tracked)

    private fun compare(
        first: T?,
        second: T?,
    ): Match {
        if (first == null || second == null) {
            return Match.DIFFERENT
        }
        if (first === second) {
            return Match.SAME
        }
        if (descriptor(first) != descriptor(second)) {
            return Match.DIFFERENT
        }

        val firstSerial = readableSerial(first)
        val secondSerial = readableSerial(second)
        if (firstSerial == null || secondSerial == null) {
            return Match.UNAVAILABLE
        }
        return if (firstSerial.value == secondSerial.value) {
            Match.SAME
        } else {
            Match.DIFFERENT
        }
    }

    private fun readableSerial(accessory: T): Serial? =
        try {
            Serial(serial(accessory))
        } catch (e: SecurityException) {
            null
        }
}
