/*
 * Decides which one-way startup fallback to apply after a failure and remembers the choice in
 * flags that only ever turn on.
 */
package io.privovio.app.auto

/** Tracks the fallbacks applied after early startup failures. */
class AaStartupRecovery {
    var limitTo720p = false
        private set
    var basicSensors = false
        private set

    /** Basic sensors only apply while parking is disabled. */
    fun effectiveBasicSensors(parkingEnabled: Boolean): Boolean =
        basicSensors && !parkingEnabled

    /**
     * Returns true only when it sets a new flag. For example, an early EOF at resolution 3 sets
     * limitTo720p; a repeat at resolution 3 then returns false, because the second rule needs
     * resolution 1 or 2.
     */
    fun onFailure(
        earlyEof: Boolean,
        config: AaVideoConfig,
        beforeMediaOpen: Boolean = false,
        requireParkingSensors: Boolean = false,
    ): Boolean {
        if (!earlyEof) return false
        if (!limitTo720p && config.resolution == 3) {
            limitTo720p = true
            return true
        }
        if (
            config.resolution in 1..2 &&
            beforeMediaOpen &&
            !requireParkingSensors &&
            !basicSensors
        ) {
            basicSensors = true
            return true
        }
        return false
    }
}
