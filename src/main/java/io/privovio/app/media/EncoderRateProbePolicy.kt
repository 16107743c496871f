package io.privovio.app.media

/**
 * Allows a rate probe only for a hardware encoder whose size is supported while the
 * size-and-rate combination is not, with surface input and baseline profile advertised,
 * an unchanged bitrate and the required level available.
 */
internal object EncoderRateProbePolicy {
    /**
     * A probe applies only when size alone passes but size-and-rate fails; any false condition,
     * including supported size-and-rate, denies it.
     */
    fun allows(
        hardware: Boolean,
        sizeSupported: Boolean,
        sizeAndRateSupported: Boolean,
        surfaceInputAdvertised: Boolean,
        baselineAdvertised: Boolean,
        bitrateUnchanged: Boolean,
        requiredLevelAvailable: Boolean,
    ): Boolean =
        hardware &&
            sizeSupported &&
            !sizeAndRateSupported &&
            surfaceInputAdvertised &&
            baselineAdvertised &&
            bitrateUnchanged &&
            requiredLevelAvailable
}
