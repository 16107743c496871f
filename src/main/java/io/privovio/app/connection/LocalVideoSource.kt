package io.privovio.app.connection

interface LocalVideoSource : AutoCloseable, VideoResourceOwner {
    fun start()

    fun diagnosticState(): String

    fun localDiagnosticState(): String = diagnosticState()

    fun hasVideo(): Boolean = false

    fun requestKeyFrame()

    fun isVideoStalled(): Boolean = false

    fun isFrameDeliveryOverdue(): Boolean = false

    /**
     * By default a source reports no video, no stall and nothing left to release.
     */
    override fun isReleased(): Boolean = true

    fun touch(action: Int, x: Float, y: Float)
}
