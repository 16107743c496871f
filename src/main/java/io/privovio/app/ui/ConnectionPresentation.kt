package io.privovio.app.ui

object ConnectionPresentation {
    enum class Stage { IDLE, STARTING, USB, READY, WAITING_IMAGE, SENDING, RELEASING }

    fun stage(
        usbOpen: Boolean,
        protocolReady: Boolean,
        videoRequested: Boolean,
        frames: Long,
        sessionId: Long,
        ownerPresent: Boolean,
        startPending: Boolean,
    ): Stage {
        // Checks run from most to least advanced and the first match wins; SENDING needs both a
        // frame and a positive session id.
        if (usbOpen && protocolReady && videoRequested && frames > 0L && sessionId > 0L) return Stage.SENDING
        if (usbOpen && protocolReady && videoRequested) return Stage.WAITING_IMAGE
        if (usbOpen && protocolReady) return Stage.READY
        if (usbOpen) return Stage.USB
        if (startPending) return Stage.STARTING
        // An owner with USB closed and no start pending counts as still releasing.
        if (ownerPresent) return Stage.RELEASING
        return Stage.IDLE
    }

    /**
     * Preview only when nothing holds, opens or is starting the connection.
     */
    fun previewAllowed(accessAllowed: Boolean, usbOpen: Boolean, ownerPresent: Boolean, startPending: Boolean): Boolean =
        accessAllowed && !usbOpen && !ownerPresent && !startPending
}
