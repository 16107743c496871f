package io.privovio.app.connection

import io.privovio.app.DriveSettings

object HeadUnitRouting {
    /**
     * An explicit carbit or qdlink setting wins; otherwise only the Carbit/CarbitDriverOversea
     * device, matched case-insensitively, gets CARBIT.
     */
    fun select(system: String?, manufacturer: String?, model: String?): UsbBackendLease.Backend {
        val normalized = DriveSettings.normalizedHeadUnitSystem(system)
        if (normalized == DriveSettings.HEAD_UNIT_CARBIT) return UsbBackendLease.Backend.CARBIT
        if (normalized == DriveSettings.HEAD_UNIT_QDLINK) return UsbBackendLease.Backend.QDLINK
        // A null manufacturer or model never matches, so unknown devices fall back to QDLINK.
        return if (manufacturer.equals("Carbit", true) &&
            model.equals("CarbitDriverOversea", true)
        ) {
            UsbBackendLease.Backend.CARBIT
        } else {
            UsbBackendLease.Backend.QDLINK
        }
    }

    /**
     * Dispatch is allowed only when no other instance is present, the target is not retiring,
     * and any active backend is the desired one with a live target instance.
     */
    fun mayDispatch(
        desired: UsbBackendLease.Backend,
        active: UsbBackendLease.Backend?,
        targetInstancePresent: Boolean,
        otherInstancePresent: Boolean,
        targetRetiring: Boolean = false,
    ): Boolean =
        !otherInstancePresent &&
            !targetRetiring &&
            (active == null || (active == desired && targetInstancePresent))
}
