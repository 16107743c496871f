package io.privovio.app.connection

import android.view.View

/** Content shown on a virtual display. */
interface VirtualDisplayContent : AutoCloseable, VideoResourceOwner {
    val view: View

    fun hasVideo(): Boolean = false

    /**
     * By default this reports released, so the barrier drops such content on its first check.
     */
    override val isReleased: Boolean get() = true

    override fun close()

    /** Diagnostic decoder state; empty by default. */
    fun diagnosticState(): String = ""

    /** Decoder failure that ends the video, if any. */
    fun terminalVideoFailure(): Throwable? = null
}
