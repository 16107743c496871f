/*
 * Describes a closable video source that starts, sends key-frame requests and takes touch input;
 * the defaults report no video, no stall, no overdue delivery, and released.
 */
package io.privovio.app.connection

interface LocalVideoSource : AutoCloseable, VideoResourceOwner {
    fun start()

    fun diagnosticState(): String

    fun localDiagnosticState(): String = diagnosticState()

    fun hasVideo(): Boolean = false

    fun requestKeyFrame()

    val isVideoStalled: Boolean get() = false

    val isFrameDeliveryOverdue: Boolean get() = false

    override val isReleased: Boolean get() = true

    fun touch(action: Int, x: Float, y: Float)
}
